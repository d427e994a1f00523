/*
 * Finds a cluster's main server URL by asking each listed node in turn over a raw socket.
 * queryMainServerUrl walks the node list, query builds a query-info request for "main_server_url",
 * and execute does one round trip per call. In that round trip it opens a socket, sends the
 * compatibility int, writes the request, reads the result and any additional results, and closes
 * everything. No state is shared between calls, because each execute allocates its own buffer and
 * connection.
 */
package com.ixdetor.linkoopdb.jdbc.util.web;

import com.ixdetor.linkoopdb.jdbc.lib.DataOutputStream;
import com.ixdetor.linkoopdb.jdbc.result.Result;
import com.ixdetor.linkoopdb.jdbc.rowio.RowInputBinary;
import com.ixdetor.linkoopdb.jdbc.rowio.RowOutputBinary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.List;

public class ClusterStateUtils {
    public static final int NETWORK_COMPATIBILITY_VERSION_INT                  = -2030400;
    static final int BUFFER_SIZE = 1024 * 4;

    /**
     * Each entry is split on ':' and expected as "host:port"; a malformed entry throws inside the
     * try, is logged like any other failed node, and the loop moves on. The first usable answer is
     * returned, and if the list is empty or every node fails the method throws.
     */
    public static String queryMainServerUrl(List<String> clusterNodes) throws Exception {
        for (String addr : clusterNodes) {
            String[] addrs = addr.split(":");
            try {
                String url = query(addrs[0], Integer.valueOf(addrs[1]));
                // A null URL or one starting with "queryerror" is treated the same as an
                // unreachable node.
                if (url == null || url.startsWith("queryerror")) {
                    throw new Exception("server state is abnormal!");
                } else {
                    return url;
                }
            } catch (Exception e) {
                System.out.println("---------查询节点不可用：" + addr + ":" + e.getMessage());
            }
        }
        throw new Exception("集群状态不可用！");
    }

    public static String query(String host, int port) throws Exception {
        Result queryInfo = Result.queryInfoRequest();
        queryInfo.setValueObject("main_server_url");

        Result queryInfoResult = execute(queryInfo, host, port);
        return queryInfoResult.getValueObject().toString();
    }

    public static Result execute(Result request, String host, int port) throws Exception {
        // A 4 KiB work buffer backs rowOut, and rowIn is built on rowOut.
        byte[]              mainBuffer = new byte[BUFFER_SIZE];
        RowOutputBinary     rowOut = new RowOutputBinary(mainBuffer);
        RowInputBinary      rowIn  = new RowInputBinary(rowOut);
        Socket              socket = null;
        DataOutputStream    dataOutput    = null;
        DataInputStream     dataInput     = null;
        try {
            socket = new Socket(host, port);
            dataOutput = new DataOutputStream(socket.getOutputStream());
            dataInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            socket.setTcpNoDelay(true);
            // send compatibility version
            dataOutput.writeInt(NETWORK_COMPATIBILITY_VERSION_INT);
            dataOutput.flush();

            // execute request
            request.write(null, dataOutput, rowOut);
            // get result
            Result result = Result.newResult(dataInput, rowIn);
            // read more results using rowIn
            result.readAdditionalResults(null, dataInput, rowIn);
            rowOut.reset(mainBuffer);
            rowIn.resetRow(mainBuffer.length);
            return result;
        } catch (Throwable e) {
            // Any Throwable, including Errors, is rethrown as error code 1305 carrying the
            // original text.
            throw com.ixdetor.linkoopdb.jdbc.error.Error.error(e, 1305, e.toString());
        } finally {
            // Streams and socket are closed in reverse order of opening, and close failures are
            // ignored so they cannot replace the result or the original error.
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (Exception e) {
                }
            }
            if (dataOutput != null) {
                try {
                    dataOutput.close();
                } catch (Exception e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
