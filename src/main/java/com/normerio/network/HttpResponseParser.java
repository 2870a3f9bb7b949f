package com.normerio.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/***************************************************************************
 * HttpResponseParser
 *
 * HttpSocketClient가 지금까지 받은 응답 전체를 넘기면 헤더와 본문을 나눈다.
 * parse()는 헤더가 끝났으면(Content-Length가 있으면 본문까지 다 왔으면) 0,
 * 더 받아야 하면 RESULT_MORE, HTTP 응답이 아니면 RESULT_ERROR를 돌려준다.
 ***************************************************************************/
class HttpResponseParser {

    static final int RESULT_MORE  = 1;
    static final int RESULT_ERROR = -1;

    /** Status line and header lines, each with its CRLF; the blank line that ends the head is not included. */
    private String header     = null;
    private int    statusCode = -1;
    /** null for a 200 with no Content-Length (the body is left open), and for any other answer with no body byte yet */
    private byte[] body       = null;

    int parse(byte[] data) {
        // ISO-8859-1 keeps one char per byte, so header.length() is the head's byte count
        String s = new String(data, StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n");
        if ( end < 0 ) {
            return RESULT_MORE;
        }
        String[] status = s.substring(0, s.indexOf("\r\n")).split(" ");
        if ( !status[0].startsWith("HTTP/") || status.length < 2 ) {
            return RESULT_ERROR;
        }
        int start = end + 4;
        int len = data.length - start;
        String h = normalize(s.substring(0, end + 2));
        int nIdx = h.indexOf("\r\ncontent-length:");
        try {
            statusCode = Integer.parseInt(status[1]);
            if ( nIdx >= 0 ) {
                len = Integer.parseInt(h.substring(nIdx + 17, h.indexOf("\r\n", nIdx + 2)).trim());
            }
        } catch ( NumberFormatException e ) {
            return RESULT_ERROR;
        }
        if ( data.length - start < len ) {
            return RESULT_MORE;
        }
        header = s.substring(0, end + 2);
        body = ( nIdx >= 0 || len > 0 && statusCode != 200 ) ? Arrays.copyOfRange(data, start, start + len) : null;
        return 0;
    }

    String getHeader() {
        return header;
    }

    int getStatusCode() {
        return statusCode;
    }

    byte[] getBody() {
        return body;
    }

    /** header names are case-insensitive: lower-cased so that "content-length" can be searched */
    String normalize(String s) {
        return s.toLowerCase();
    }
}
