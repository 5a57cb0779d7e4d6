/*
 * Builds the service request that sends one imported file to the server. create starts from the
 * consumer service's argument XML. When the service declares additions, each keyed addition is
 * filled from the import options, the file attributes or values derived from the file path. The
 * service name itself may also be read from an option variable.
 */
package arc.mf.client.util;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.ConsumerService;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

public class ServiceCallRequest {
    
    /**
     * A key or service name with this prefix names an option variable; for example,
     * variable:project reads the variable project.
     */
    public static final String VARIABLE_PREFIX = "variable:";

    public static ServiceRequest create(ServerClient.Connection cxn, Construct construct, FileImport.Options ops, ConsumerService svc, String path,
            Attributes attrs) throws Throwable {

        String args = svc.arguments();
        if (svc.haveAdditions()) {

            /*
             * add any additional arguments
             */
            if (args == null) {

                // Null arguments become empty, so the wrapping below still parses.
                args = "";
            }
            String rns = ops.namespace();
            String name = ops.name();
            path = FileUtil.convertToUnixPath(path);
            // The file path is combined with the root namespace using '/'. The parent of the
            // result becomes the namespace, and its last component becomes the default name.
            String apath = Path.combine(rns, path, "/");
            String ext = FileUtil.extension(path);
            Path.Components pc = Path.components(apath, '/', true);
            String ns = pc.parent;
            // A path without a parent falls back to the root namespace.
            if (ns == null) {

                ns = rns;
            }
            // A name set in the options takes precedence over the one taken from the path.
            if (name == null) {

                name = pc.child;
            }

            /*
             * parse arguments
             */
            args = "<args>" + args + "</args>";
            XmlDoc d = new XmlDoc();
            d.parse(args);
            XmlDoc.Element xe = d.root();

            // Additions whose key matches none of the branches below are skipped.
            for (ConsumerService.Addition ca : svc.additions()) {

                String key = ca.key();
                if (key.equals("root.namespace")) {

                    // "root.namespace" applies the root namespace rns; "namespace" applies the
                    // derived parent ns.
                    ca.applyTo(xe, "namespace", rns);
                } else if (key.equals("namespace")) {

                    ca.applyTo(xe, "namespace", ns);
                } else if (key.equals("name")) {

                    ca.applyTo(xe, "name", name);
                } else if (key.equals("description")) {

                    ca.applyTo(xe, "description", ops.description());
                } else if (key.equals("type")) {

                    ca.applyTo(xe, "type", ops.type());
                } else if (key.equals("logical.type")) {

                    ca.applyTo(xe, "lctype", attrs.logicalMimeType());
                } else if (key.equals("encapsulation.type")) {

                    ca.applyTo(xe, "ctype", attrs.encapsulationMimeType());
                } else if (key.equals("extension")) {

                    ca.applyTo(xe, "cext", ext);
                } else if (key.equals("model")) {

                    ca.applyTo(xe, "model", ops.model());
                } else if (key.equals("geoshape")) {

                    ca.applyTo(xe, "geoshape", ops.geoShape());
                } else if (key.equals("meta")) {

                    ca.applyTo(xe, null, ops.metadata());
                } else if (key.startsWith(VARIABLE_PREFIX)) {

                    // For example, key variable:project applies the value of variable project
                    // under the element name project.
                    String vname = key.substring(VARIABLE_PREFIX.length());
                    String value = ops.variableValue(vname);
                    ca.applyTo(xe, vname, value);
                }

            }
            // Only the children: the request wraps the arguments in its own args element.
            XmlStringWriter aw = new XmlStringWriter();
            aw.add(xe, false);
            args = aw.document();
        }

        String serviceName = svc.service();
        // A service name given as a variable must be set in the options; a missing value stops the
        // import with an exception.
        if(serviceName.startsWith(VARIABLE_PREFIX)) {
            String vname = serviceName.substring(VARIABLE_PREFIX.length());
            serviceName = ops.variableValue(vname);
            if(serviceName == null) {
                throw new Exception("FCP: variable " + vname + " has not been set. It is required for the service name.");
            }
        }
        return new ServiceRequest(cxn, serviceName, args, 1);

    }
}
