package com.ixdetor.linkoopdb.jdbc.stubs;

import com.ixdetor.linkoopdb.jdbc.lib.DataOutputStream;
import com.ixdetor.linkoopdb.jdbc.result.Result;
import com.ixdetor.linkoopdb.jdbc.rowio.RowInputBinary;
import com.ixdetor.linkoopdb.jdbc.rowio.RowOutputBinary;
import com.ixdetor.linkoopdb.jdbc.util.web.ClusterStateUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a cluster node of the database, which can't be had here: answers a query-info request for
 * "main_server_url" with the main server URL it was started with, or, started without one, with a value
 * beginning with "queryerror". Run with: port [main-server-url]
 */
public class ClusterNodeStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("cluster node stand-in on port " + args[0]);
    }

    /**
     * starts on 127.0.0.1, port 0 takes a free one; closing the socket stops it
     */
    public static ServerSocket start(int port, String mainServerUrl) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket, mainServerUrl);
                } catch (IOException e) {
                    // stopped, or the client went away
                }
            }
        }).start();
        return server;
    }

    private static void answer(Socket socket, String mainServerUrl) throws IOException {
        DataInputStream dataInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream dataOutput = new DataOutputStream(socket.getOutputStream());
        if (dataInput.readInt() != ClusterStateUtils.NETWORK_COMPATIBILITY_VERSION_INT) {
            return;
        }
        RowOutputBinary rowOut = new RowOutputBinary(new byte[256]);
        RowInputBinary rowIn = new RowInputBinary(rowOut);
        Result request = Result.newResult(dataInput, rowIn);
        request.readAdditionalResults(null, dataInput, rowIn);

        String value = null;
        if (request.getMode() == Result.QUERY_INFO && "main_server_url".equals(request.getValueObject())) {
            value = mainServerUrl;
        }
        Result answer = new Result(Result.VALUE);
        answer.setValueObject(value != null ? value : "queryerror: " + request.getValueObject() + " is unknown here");
        answer.write(null, dataOutput, rowOut);
    }
}
