package arc.mf.client;

import arc.xml.XmlDoc;

import java.util.List;

/**
 * Executes service requests, locally or routed to other servers.
 *
 */

public interface ServiceExecutor {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface                                                                                                    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create and execute the service request.
     *
     * @param proute	Peripheral route: whether to execute the service locally or on other servers.
     * @param service   Service requested.
     * @param args		Arguments to the request.
     * @param in		Input.
     * @param out		Output.
     * @param options   Options to the request.
     * @return 			Result of the service request.
     * @throws Throwable
     */
    public XmlDoc.Element execute(ServerRoute proute,
                                  String service,
                                  String args,
                                  ServerClient.Input in,
                                  ServerClient.Output out,
                                  RequestOptions options) throws Throwable;

    /**
     * Same as execute, but takes a list of inputs instead of a single input. The route, service,
     * arguments, output and options have the same meaning as in execute.
     */
    public XmlDoc.Element executeMultiInput(ServerRoute proute,
                                            String service,
                                            String args,
                                            List<ServerClient.Input> inputs,
                                            ServerClient.Output out,
                                            RequestOptions options) throws Throwable;
}
