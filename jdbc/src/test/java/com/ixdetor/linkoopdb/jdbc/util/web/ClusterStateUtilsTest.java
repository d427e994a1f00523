/*
 * Starts two ClusterNodeStub nodes on free ports: one knows a main server URL, and the other
 * answers with an error. It also finds a port with nothing bound to it. The tests check that
 * queryMainServerUrl gets past bad entries to the good node's URL, and that it and execute throw
 * when no node can answer.
 */
package com.ixdetor.linkoopdb.jdbc.util.web;

import com.ixdetor.linkoopdb.jdbc.result.Result;
import com.ixdetor.linkoopdb.jdbc.stubs.ClusterNodeStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * main server URL query against cluster node stand-ins
 */
public class ClusterStateUtilsTest {

    private ServerSocket goodNode;

    private ServerSocket unknowingNode;

    private String       deadNode;

    @Before
    public void startNodes() throws Exception {
        goodNode = ClusterNodeStub.start(0, "ldb://127.0.0.1:9105");
        unknowingNode = ClusterNodeStub.start(0, null);
        // Binding port 0 and closing the socket at once leaves a port that most likely nothing
        // listens on, so connections to it fail.
        try (ServerSocket free = new ServerSocket(0)) {
            deadNode = "127.0.0.1:" + free.getLocalPort();
        }
    }

    @After
    public void stopNodes() throws Exception {
        goodNode.close();
        unknowingNode.close();
    }

    private static String address(ServerSocket node) {
        return "127.0.0.1:" + node.getLocalPort();
    }

    @Test
    public void skipsFailingNodesAndReturnsNextGoodOne() throws Exception {
        // An address with no port, a port that is not a number, the dead port and the node without
        // a URL must all be passed over before the good node's URL comes back.
        List<String> nodes = Arrays.asList("127.0.0.1", "127.0.0.1:port", deadNode, address(unknowingNode),
                address(goodNode));
        assertEquals("ldb://127.0.0.1:9105", ClusterStateUtils.queryMainServerUrl(nodes));
    }

    @Test
    public void noUsableNodeThrows() {
        for (List<String> nodes : Arrays.asList(Collections.<String>emptyList(),
                Arrays.asList(deadNode, address(unknowingNode)))) {
            try {
                ClusterStateUtils.queryMainServerUrl(nodes);
                fail();
            } catch (Exception e) {
                assertEquals("集群状态不可用！", e.getMessage());
            }
        }
    }

    @Test
    public void executeAgainstDeadPortThrows1305() throws Exception {
        String[] addr = deadNode.split(":");
        try {
            // A failed connection must surface as an SQLException with vendor code 1305.
            ClusterStateUtils.execute(Result.queryInfoRequest(), addr[0], Integer.parseInt(addr[1]));
            fail();
        } catch (SQLException e) {
            assertEquals(1305, e.getErrorCode());
        }
    }
}
