/*
 * Blocking TCP client that swaps length-prefixed byte messages, where each message is a 4-byte
 * big-endian length followed by that many bytes. connect lazily opens the socket and wraps its two
 * streams. exchange writes one frame and then blocks until one reply frame is read. close releases
 * input, output and socket in that order. The host and port given to the constructor or setAddress
 * are only stored and printed, because connect takes its own address. Every failure is printed to
 * stdout and rethrown as a plain Exception that carries the cause's text but not the cause object.
 */
package com.normerio.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Holds at most one connection; the socket and both stream fields are null until connect runs and
 * become null again after close.
 */
public class ClientSocket {

    private String host ;
    private int port ;

    /**
     * connect tests these three fields one by one, so a call after a partial failure fills in only
     * the fields that are still null.
     */
    private Socket 			socket  			= null;
    private DataInputStream	input   			= null;
    private DataOutputStream output 			= null;

    /**
     * Read timeout in milliseconds (30000 = 30 s). It is applied only when connect creates the
     * socket, so a blocked read in readMessage fails after that long.
     */
    private int 			readTimeout			= 30000;
    /**
     * 100*1024 = 102400 bytes; readMessage rejects a larger declared length before it allocates a
     * buffer.
     */
    private int				maxMessageSize		= 100*1024;		// 100 KBytes


    public ClientSocket(){

    }

    public ClientSocket(String host, int port){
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

    
    
    /***************************************************************************
     * send message
     * 
     * @param DataOutputStream out
     * @param byte[] msg
     ***************************************************************************/
    private void writeMessage(DataOutputStream out, byte[] msg) throws Exception
    {
        // writeInt sends the length as 4 big-endian bytes, so a 5-byte msg goes out as 00 00 00 05
        // plus its 5 bytes. flush makes sure the frame leaves before exchange blocks waiting for
        // the reply. A null msg throws NullPointerException here; this handler does not catch it,
        // but exchange does.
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
     * read message
     * 
     * @param DataInputStream in
     * @return byte[] recv data
     ***************************************************************************/
    private byte[] readMessage(DataInputStream in) throws Exception 
    {
        try 
        {
            int readlen = 0;
            int recvlen = 0;
            int length  = 0;

            // Blocks until 4 bytes arrive or the read timeout expires; if the stream ends first,
            // readInt throws EOFException and the caller gets the "Empty message" text.
            length = in.readInt();
            System.out.println("INFO : " + "결과 수신 시작");
            // Accepted lengths are 1 to 102400. A declared length of 0, a negative one or 150000
            // throws here, and the generic catch below wraps that exception a second time.
            if ( length < 1 || length > maxMessageSize){
                throw new Exception("수신 메시지 크기 오류(0 또는 너무 큼 : " + maxMessageSize + " 이상 : " + length  );
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();			
            // One read may return fewer bytes than asked for. Each pass asks only for the bytes
            // still missing and appends them to bout: with length 1000 and 600 bytes on the first
            // read, the second read asks for 400.
            byte[] buffer = new byte[length];                
            do {
                readlen = in.read(buffer, 0, length - recvlen);
                bout.write(buffer, 0, readlen);
                recvlen += readlen;
            } while( recvlen < length );
            
            byte[] resp = bout.toByteArray();
            bout.close();

            return resp;


        } catch( EOFException eofe ){

            System.out.println("ERROR : ClientSocket.read Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ eofe.toString());
            throw new Exception("서버 데이터 수신 에러 : Empty message : " + eofe.toString());

        }	catch( Exception e ) 
        {               
            System.out.println("ERROR : ClientSocket.read Exception  :::" + "데이터 수신 중 오류가 발생하였습니다."+ e.toString());
            throw new Exception("데이터 수신 중 오류가 발생하였습니다." + e.toString());
        }
    }


    /***************************************************************************
     * send message
     * 
     * @param byte[] msg , send data
     * @return byte[] resp
     ***************************************************************************/    
    public byte[] exchange( byte[] msg ) throws Exception {

        // connect must have run first; otherwise output is null, and the resulting
        // NullPointerException is wrapped in the same generic exception.
        try {
            writeMessage(output, msg );
            return readMessage( input );                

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

            // An existing socket is reused even if ip or port differ, so call close before
            // connecting to another address.
            if ( socket == null ) {
                // The Socket constructor connects at once and has no connect timeout of its own;
                // readTimeout governs only reads made after this point.
                socket = new Socket( InetAddress.getByName(ip), port );
                socket.setSoTimeout(readTimeout);
            }
            if ( output == null ) {
                output = new DataOutputStream( socket.getOutputStream() );
            }
            if ( input == null) {
                input = new DataInputStream( socket.getInputStream() );
            }	
        } catch( Exception e ) {
        	e.toString();
            System.out.println("ERROR : ClientSocket.connect Exception  :::" + "IP:" + ip + ":PORT :" + port + ":connect:" + e.toString());
            throw new Exception("IP:" + ip + ":PORT :" + port + ":connect:" + e.toString());
        }
    }


    /***************************************************************************
     * destroy
     ***************************************************************************/
    @Override
    protected void finalize() throws Exception {
        // Lets garbage collection release the socket if close was never called; the runtime
        // ignores any exception thrown from finalize.
        close();
    }


    /***************************************************************************
     * close
     ***************************************************************************/
    public void close() throws Exception {

        // Each field is set to null only after its close succeeds, so calling close twice is
        // harmless. A failure in one step throws at once and leaves the later fields open and
        // non-null.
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
     * Only sockets created by later connect calls pick this up; an open socket keeps its old
     * timeout.
     */
    public void setReadTimeout(int timeout){
        readTimeout = timeout;
    }
    
}
