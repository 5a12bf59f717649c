/*
 * Runs a command-line demo of SocketClient. It connects to the host and port given as arguments,
 * registers a callback, sends one Java-serialized map and one string, prints each Response and
 * then closes the connection by host and port.
 */
import com.gallaza.manager.socket.Request;
import com.gallaza.manager.socket.Response;
import com.gallaza.manager.socket.SocketClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects, registers a callback for module 1 / cmd 2, sends two requests and closes. Arguments: [host] [port].
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // Defaults to port 10101, which is also the port StubServer.main listens on when given no
        // arguments.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 10101;

        // 3000 is the connect timeout. A null result means the connection failed, and the program
        // exits with status 1.
        SocketClient client = SocketClient.connect(host, port, 3000);
        if (client == null) {
            System.out.println("Cannot connect to " + host + ":" + port);
            System.exit(1);
        }

        // The callback watches module 1 cmd 2, the same pair as the first request below. A server
        // that answers with the request's module and cmd, as StubServer does, therefore also
        // triggers it.
        client.addCallback("example", 1, 2, (session, resp) ->
                System.out.println("callback for module 1 cmd 2: sn " + resp.getSn() + ", value " + resp.getValue()));

        Map<String, Object> user = new HashMap<String, Object>();
        user.put("name", "gallaza");
        user.put("level", 3);
        // objectType 1 selects Java serialization for the map body, and send waits up to 3000 for
        // the matching reply.
        Response res = client.send(new Request(-1, 1, 2, 1, user), 3000);
        System.out.println("response sn " + res.getSn() + ", status " + res.getStatus() + ", value " + res.getValue());
        res = client.send(new Request(-1, 1, 3, 1, "hello"), 3000);
        System.out.println("response sn " + res.getSn() + ", status " + res.getStatus() + ", value " + res.getValue());

        // close is static and is addressed by host and port rather than by the client object.
        SocketClient.close(host, port);
    }
}
