/*
 * TCP client that keeps one socket and either sends raw HTTP request text with an optional body,
 * or exchanges 4-byte length-prefixed frames. sendHttpRequest writes the request. It then either
 * parses the response through HttpResponseParser, storing the head in the public header and
 * statusCode fields and returning a body, or, when passThroughOutput is set, copies the raw
 * response bytes to that stream until the server closes. sendRequest reads only the first chunk of
 * the reply and returns its Content-Length value. sendFramed uses the same framing as
 * ClientSocket. connect must run before any send, and every failure is printed and rethrown as a
 * plain Exception.
 */
package com.normerio.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Streams are created by connect and released by close; no two requests may share them at once,
 * since the reply readers consume the stream directly.
 */
public class HttpSocketClient {

    private String 				host ;
    private int 				port ;

    private Socket 				socket  			= null;
    private DataInputStream		input   			= null;
    private DataOutputStream 	output 				= null;

    /**
     * In milliseconds (8000 = 8 s). connect uses it both as the connect timeout and as the socket
     * read timeout.
     */
    private int 				timeout				= 8000;
    /**
     * 2*1024*1024 = 2097152 bytes; only readFramedMessage checks against it.
     */
    private int					maxBodySize			= 2*1024*1024;			// 2 MBytes
    /**
     * Chunk size for each read. readContentLength looks only at the first chunk, so its
     * Content-Length header must fall within the first 32768 bytes read.
     */
    private int					bufferSize			= 32*1024;				// 32 KBytes

    /**
     * When non-null, sendHttpRequest returns null and header and statusCode are not updated for
     * that response.
     */
    public DataOutputStream  	passThroughOutput  	= null;			// 다음 단으로 response를 직접 전송할 경우 설정한다.
    /**
     * Set only by readHttpBody once the parser reports a complete head. Nothing resets them, so
     * they keep the previous response's values until the next successful parse; statusCode starts
     * at -1.
     */
    public String				header 				= null;
    public int					statusCode 			= -1;
    /**
     * One parser serves every request; readHttpBody passes it the whole accumulated response on
     * each parse call.
     */
    private HttpResponseParser  parser 				= new HttpResponseParser();;


    public HttpSocketClient(){

    }

    public HttpSocketClient(String host, int port){
        this.host = host ;
        this.port = port ;
        System.out.println( "DEBUG : HOST=" + this.host );
        System.out.println( "DEBUG : PORT=" + this.port );
    }

    public void setAddress(String host, int port){
        this.host = host ;
        this.port = port ;
        System.out.println( "DEBUG : HOST=" + this.host );
        System.out.println( "DEBUG : PORT=" + this.port );
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }
    
    
    /***************************************************************************
     * send request
     * 
     * @param DataOutputStream out
     * @param String request
     * @param byte[] body
     ***************************************************************************/
    private void writeRequest(DataOutputStream out, String request, byte[] body ) throws Exception
    {
        // String.getBytes() encodes with the JVM default charset. The request text is sent exactly
        // as given, so it must already end with the blank line that closes an HTTP head. A null or
        // empty body adds nothing.
        try 
        {
            out.write(request.getBytes()); 
            if ( body != null && body.length > 0 ) {
                out.write(body);
            }

            out.flush();            
        } 
        catch( IOException ioe ) 
        {               
            System.out.println("ERROR : ClientSocket.write Exception  :::" + "데이터 송신 중 오류가 발생하였습니다."+ ioe.toString());
            throw new Exception("데이터 송신 중 오류가 발생하였습니다." + ioe.toString());
        }

    }

    /***************************************************************************
     * send data
     * 
     * @param DataOutputStream out
     * @param byte[] msg
     ***************************************************************************/
    private void writeFrame(DataOutputStream out, byte[] msg ) throws Exception
    {
        // Same frame layout as ClientSocket.writeMessage: a 4-byte big-endian length, then the
        // bytes.
        try 
        {
            out.writeInt(msg.length);
            out.write(msg); 
            out.flush();            
        } 
        catch( IOException ioe ) 
        {               
            System.out.println("ERROR : ClientSocket.write Exception  :::" + "데이터 송신 중 오류가 발생하였습니다."+ ioe.toString());
            throw new Exception("데이터 송신 중 오류가 발생하였습니다." + ioe.toString());
        }

    }


    /***************************************************************************
     * read HTTP response
     * 
     * @param DataInputStream in
     * @return byte[] response body
     ***************************************************************************/
    private byte[] readHttpBody(DataInputStream in) throws Exception 
    {
        // bout accumulates every byte received. bbody collects only the chunks read after the head
        // was found complete with no body yet.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ByteArrayOutputStream bbody = new ByteArrayOutputStream();        

        int readlen = 0;
        byte[] buffer = new byte[bufferSize];

        int nRet = 0;
        boolean parseComplete = false;

        try 
        {
            System.out.println("INFO : " + "결과 수신 시작");
            do             
            {
                readlen = in.read(buffer, 0, buffer.length);

                if ( readlen < 1 ){                        
                    break;
                }

                // First phase: each new chunk is appended, and the whole response so far is parsed
                // again. A result of 0 means the head is complete, RESULT_MORE asks for another
                // read, and any other value is an error.
                if ( parseComplete == false){

                    bout.write(buffer, 0, readlen);                        
                    nRet = parser.parse(bout.toByteArray());
                    
                    // Header Parsing Complete !!
                    if ( nRet == 0 ){
                        header = parser.getHeader();
                        statusCode = parser.getStatusCode();
                        byte[] body = parser.getBody();
                        
                        // 200 응답인데 body가 아직 없으면 이후 데이터를 body로 계속 수신
                        if ( statusCode == 200 && body == null ){
                            parseComplete = true;
                            continue;
                        }
                        
                        return body;
                    } else if ( nRet == HttpResponseParser.RESULT_MORE ){
                        // HTTP Head Parsing 아직 완료 되지 않음, 다음 read를 해야 함 !!
                        ;
                    } else {
                        System.out.println("ERROR : MyHttpClient Exception  :::" +  "데이터 수신 중 오류가 발생하였습니다. " + "(RV=" + nRet + ")");
                        throw new Exception("데이터 수신 중 오류가 발생하였습니다. " + "(RV=" + nRet + ")");
                    }

                } else {

                    // Second phase: the chunk goes into bbody and into bout, so a later full parse
                    // still sees the head.
                    bbody.write(buffer, 0, readlen);
                    bout.write(buffer, 0, readlen);

                    // 페이지 끝까지 수신되면 다시 파싱하고, 첫 태그 앞의 데이터는 버린다.
                    String html = new String(buffer);
                    int nIdx = html.indexOf("</html>");


                    if (nIdx > 0){                        
                        nRet = parser.parse(bout.toByteArray());
                        if ( nRet == 0 ){
                            
                            header = parser.getHeader();
                            statusCode = parser.getStatusCode();
                            int origBodyLen = bout.toByteArray().length - this.header.length();
                            
                            int bodyLen = bout.toByteArray().length - header.length() - 2;
                            
                            byte[] donBody = new byte[bodyLen];                            
                            // The body starts past the header and the blank line's CRLF. With
                            // 1000 bytes received and a 200-character header, 798 bytes are
                            // copied from offset 202.
                            System.arraycopy(bout.toByteArray(), header.length()+2, donBody, 0, bodyLen);                            
                            // findTagStart returns the index of the first '<'. The bytes before it
                            // are dropped: a body starting "ab\r\n<html>" gives pos 4. If there is
                            // no '<', the whole body is kept.
                            int pos = findTagStart(donBody);
                            System.out.println("neolook findStartHtmlPos=" + pos);                            
                            if ( pos < 0 ){
                                pos = 0;
                            }
                            
                            byte[] realBody = new byte[bodyLen-pos];
                            System.arraycopy(donBody, pos, realBody, 0, realBody.length );
                            
                            return realBody;
                        }
                    }
                }
                
            } while( true );


            // Reached on end of stream. If the head never completed, the received data is logged
            // and an error is raised.
            if ( parseComplete == false ){
                System.out.println("NEOLOOK recv error??? -1\r\n[" + new String(bout.toByteArray()) + "]");
                throw new Exception("서버 데이터 수신 에러 : Empty message");
            }       

            // The server closed after the head but before the marker appeared; the caller gets the
            // bytes read after the chunk that completed the head.
            return bbody.toByteArray();
                     
        } catch( EOFException eofe ){
            // In the second phase an EOFException is treated as a normal end and returns what was
            // collected.
            if ( parseComplete == false ) {
                System.out.println("ERROR : MyHttpClient Exception  :::" +  "데이터 수신 중 오류가 발생하였습니다." + eofe.toString());
                throw new Exception("서버 데이터 수신 에러 : Empty message : " + eofe.toString());
            } else {
                return bbody.toByteArray();
            }
        }	catch( Exception e ) 
        {               
            System.out.println("ERROR : MyHttpClient Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ e.toString());
            throw new Exception("데이터 수신 중 오류가 발생하였습니다." + e.toString());
        } finally 
        {
            // Runs on every return path; the arrays returned came from toByteArray copies, so
            // closing the buffers does not touch them.
            if ( bout != null ){
                bout.close();
                bout = null;
            }
            
            if ( bbody != null ){
                bbody.close();
                bbody = null;
            }
        }
        
    }

    
    /**
     * Reads one chunk, at most bufferSize bytes, and looks for lowercase "content-length" in the
     * normalized text. The value runs from two characters past the name to the next CRLF, or to
     * the end of the text: "content-length: 512\r\n" gives 512. The rest of the chunk is
     * discarded, and the rest of the response stays unread in the stream.
     */
    private int readContentLength(DataInputStream in) throws Exception {
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ByteArrayOutputStream bbody = new ByteArrayOutputStream();        

        int readlen = 0;
        byte[] buffer = new byte[bufferSize];

        try 
        {
            System.out.println("INFO : " + "결과 수신 시작");

            readlen = in.read(buffer, 0, buffer.length);

            // End of stream before any data gives -1, the same value as a missing header.
            if ( readlen < 1 ){                        
                System.out.println("NEOLOOK recv error??? -1\r\n[" + new String(bbody.toByteArray()) + "]");
                return -1;
            }

            byte[] data = new byte[readlen];
            System.arraycopy(buffer, 0, data, 0, readlen);
            
            String s = parser.normalize( new String(data) );
            String cl="content-length";
            int nIdx = s.indexOf(cl);
            if ( nIdx < 1 ) {
                return -1;
            }
            
            int nCrlfIdx = s.indexOf("\r\n",nIdx);
            if ( nCrlfIdx < 0 ){
                nCrlfIdx = s.length();
            }
            
            // skip the header name, the ':' and the following space
            return Integer.parseInt( s.substring(nIdx+cl.length() + 2, nCrlfIdx));

                     
        } catch( EOFException eofe ){
            System.out.println("ERROR : MyHttpClient Exception  :::" +  "데이터 수신 중 오류가 발생하였습니다." + eofe.toString());
            throw new Exception("서버 데이터 수신 에러 : Empty message : " + eofe.toString());
        
        }	catch( Exception e ) 
        {               
            System.out.println("ERROR : MyHttpClient Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ e.toString());
            throw new Exception("데이터 수신 중 오류가 발생하였습니다." + e.toString());
        } finally 
        {
            if ( bout != null ){
                bout.close();
                bout = null;
            }
            
            if ( bbody != null ){
                bbody.close();
                bbody = null;
            }
        }
        
    }

    
    /**
     * Copies the raw response to passThroughOutput, flushing after each chunk so the next stage
     * gets data as it arrives. It returns only when the server closes the stream; if the server
     * keeps the connection open, the read times out and the error is rethrown. passThroughOutput
     * must be non-null here.
     */
    private byte[] relayBody(DataInputStream in) throws Exception {

        int readlen = 0;
        byte[] buffer = new byte[bufferSize];

        try 
        {
            System.out.println("INFO : " + "결과 수신 시작(직접 전송)");
            do             
            {
                readlen = in.read(buffer, 0, buffer.length);
                if ( readlen < 1 ){                        
                    passThroughOutput.flush();
                    break;
                }
                
                passThroughOutput.write(buffer, 0, readlen);
                passThroughOutput.flush();                
                
            } while( true );
        
        } catch( EOFException eofe ){
            System.out.println("ERROR : MyHttpClient Exception  :::" +  "데이터 수신 중 오류가 발생하였습니다." + eofe.toString());
            throw new Exception("서버 데이터 수신 에러 : Empty message : " + eofe.toString());
        	
        }	catch( Exception e ) 
        {               
            System.out.println("ERROR : MyHttpClient Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ e.toString());
            throw new Exception("데이터 수신 중 오류가 발생하였습니다." + e.toString());
        }


        // The pass-through path always yields null, because the data has already gone to
        // passThroughOutput.
        return null;

        
    }
    
    /***************************************************************************
     * read data
     * 
     * @param DataInputStream in
     * @return byte[] recv data
     ***************************************************************************/
    private byte[] readFramedMessage(DataInputStream in) throws Exception 
    {
        // Same framed read as ClientSocket.readMessage, but lengths from 1 to 2097152 are
        // accepted.
        try 
        {
            int readlen = 0;
            int recvlen = 0;
            int length  = 0;

            length = in.readInt();
            System.out.println("INFO : " + "결과 수신 시작");
            if ( length < 1 || length > maxBodySize){
                throw new Exception("수신 메시지 크기 오류(0 또는 너무 큼 : " + maxBodySize + " 이상 : " + length  );
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();			
            byte[] buffer = new byte[length];                
            do {
                // Each read asks only for the missing bytes and appends what arrives, until
                // exactly length bytes are collected.
                readlen = in.read(buffer, 0, length - recvlen);
                bout.write(buffer, 0, readlen);
                recvlen += readlen;
            } while( recvlen < length );
            
            byte[] resp = bout.toByteArray();
            bout.close();

            return resp;


        } catch( EOFException eofe ){

            System.out.println("ERROR : MyHttpClient Exception  :::" +  "데이터 수신 중 오류가 발생하였습니다." + eofe.toString());
            throw new Exception("서버 데이터 수신 에러 : Empty message : " + eofe.toString());

        }	catch( Exception e ) 
        {               
            System.out.println("ERROR : MyHttpClient Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ e.toString());
            throw new Exception("데이터 수신 중 오류가 발생하였습니다." + e.toString());
        }
    }


    /***************************************************************************
     * send request
     * 
     * @param String requestHeader
     * @param byte[] requestEntity
     * @return int content length, -1 if not found
     ***************************************************************************/       
    public int sendRequest( String requestHeader, byte[] requestEntity ) throws Exception {

      // Returns the Content-Length found in the first chunk of the reply, or -1. The reply body is
      // not read here.
      try {                    
          writeRequest(output, requestHeader, requestEntity );
          return readContentLength( input );                
      } catch (Exception e ) {
          System.out.println("ERROR : ClientSocket.send Exception  :::" +  "통신 중 오류가 발생하였습니다." + e.toString());
          throw new Exception("통신 중 오류가 발생하였습니다." + e.toString());
      }
  }
    
    
    /***************************************************************************
     * send request
     * 
     * @param String requestHeader
     * @param byte[] requestEntity
     * @return byte[] resp
     ***************************************************************************/       
    public byte[] sendHttpRequest( String requestHeader, byte[] requestEntity ) throws Exception {

        try {                    
            writeRequest(output, requestHeader, requestEntity );
            // The choice between parsing and relaying depends only on whether passThroughOutput
            // was set before this call.
            if ( passThroughOutput == null ) {
                return readHttpBody( input );                
            } else {                
                return relayBody( input );
            }
        } catch (Exception e ) {
            System.out.println("ERROR : ClientSocket.send Exception  :::" +  "통신 중 오류가 발생하였습니다." + e.toString());
            throw new Exception("통신 중 오류가 발생하였습니다." + e.toString());
        }
    }


    /***************************************************************************
     * send message
     * 
     * @param byte[] msg , send data
     * @return byte[] resp
     ***************************************************************************/    
    public byte[] sendFramed( byte[] msg ) throws Exception {

        // Both directions use 4-byte length frames; the reply is limited to maxBodySize.
        try {
            writeFrame(output, msg );
            return readFramedMessage( input );                

        } catch (Exception e ) {
            System.out.println("ERROR : ClientSocket.send Exception  :::" +  "통신 중 오류가 발생하였습니다." + e.toString());
            throw new Exception("통신 중 오류가 발생하였습니다." + e.toString());
        }
    }


    /***************************************************************************
     * connect
     * 
     * @param String ip , ip
     * @param int port , port
     ***************************************************************************/
    public void connect(String ip, int port) throws Exception 
    {        
        try {
            
            // An existing socket is reused; a new one is created unconnected so the timeout can
            // bound both the connect wait and later reads.
            if ( socket == null ) {

                socket = new Socket();
                try {
                    socket.setSoTimeout(timeout);
                    socket.connect( new InetSocketAddress(ip, port), timeout );
                } catch( Exception ce ){
                    // On a failed connect the socket is closed and the field cleared before
                    // rethrowing, so the next connect call starts from scratch.
                    Socket failed = socket;
                    socket = null;
                    failed.close();
                    throw ce;
                }

            }

            // Streams are created only if missing, so repeated connect calls do not wrap the
            // socket twice.
            if ( output == null ) {
                output = new DataOutputStream( socket.getOutputStream() );
            }
            
            if ( input == null) {
                input = new DataInputStream( socket.getInputStream() );
            }
            
        } catch( Exception e ){
        	e.toString();
            System.out.println("ERROR : ClientSocket.connect Exception  :::" + "IP:" + ip + ":PORT :" + port + ":connect:"+ e.toString());
            throw new Exception("IP:" + ip + ":PORT :" + port + ":connect:"+ e.toString());
        }
    }


    /***************************************************************************
     * destroy
     ***************************************************************************/
    @Override
    protected void finalize() throws Exception {
        // Lets garbage collection release the socket if close was never called; the runtime
        // ignores exceptions from finalize.
        close();
    }


    /***************************************************************************
     * close
     ***************************************************************************/
    public void close() throws Exception {

        // Closes input, output, then socket, clearing each field after it closes. A failure throws
        // at once and leaves the later fields open and non-null.
        try{
            if ( input != null){
                input.close();
                input = null;
            }
        } catch( Exception e ){
        	System.out.println("ERROR : ClientSocket.close Exception  :::" + e.toString());
            throw new Exception("소켓을 닫는 중 오류가 발생했습니다." + e.toString());
        }

        try{
            if ( output != null){
                output.close();
                output = null;
            }
        } catch( Exception e ){
        	System.out.println("ERROR : ClientSocket.close Exception  :::" + e.toString());
            throw new Exception("소켓을 닫는 중 오류가 발생했습니다." + e.toString());
        }

        try{
            if ( socket != null){
                socket.close();
                socket = null;
            }
        } catch( Exception e ){
        	System.out.println("ERROR : ClientSocket.close Exception  :::" + e.toString());
            throw new Exception("소켓을 닫는 중 오류가 발생했습니다." + e.toString());
        }
   
    }


    /**
     * Linear scan for the first byte equal to 0x3c ('<'); returns its index, or -1 when there is
     * none or buf is empty.
     */
    int findTagStart( byte[] buf ){
        for ( int i = 0; i < buf.length; i++ ){
            if ( buf[i] == 0x3c ){
                return i;
            }
        }
        return -1;
    }

}
