/*
 * Lists a remote folder with a depth-1 PROPFIND and parses the multistatus XML into RemoteFile
 * entries, one per DAV response, in the server's order. Only a 207 is parsed; other statuses drain
 * the body and return a failed result. Each href is made relative to the base URL's path, and
 * folders get a trailing slash. Parse errors escape run, and execute turns them into ERROR.
 */
package com.brivivel.android.lib.resources.files;

import android.net.Uri;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.util.DateUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** PROPFIND with depth 1: the folder itself and its children, in the server's order. */
public class ReadRemoteFolderOperation extends RemoteOperation {
    private final String mRemotePath;

    public ReadRemoteFolderOperation(String remotePath) {
        mRemotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        DavMethod propfind = new DavMethod("PROPFIND", client, mRemotePath);
        propfind.setRequestHeader("Depth", "1");
        try {
            int status = client.executeMethod(propfind);
            // Only 207 Multi-Status is success here, so a plain 200 counts as a failure.
            RemoteOperationResult result = new RemoteOperationResult(status == 207, status);
            if (status != 207) {
                client.exhaustResponse(propfind.getResponseBodyAsStream());
                return result;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to match the DAV:
            // namespace, whatever prefix the server uses.
            factory.setNamespaceAware(true);
            NodeList responses = factory.newDocumentBuilder().parse(propfind.getResponseBodyAsStream())
                    .getElementsByTagNameNS("DAV:", "response");
            // hrefs are paths from the server root; the base URL's path is cut off them.
            String basePath = client.getWebdavUri().getPath() == null ? "" : client.getWebdavUri().getPath().replaceAll("/+$", "");
            ArrayList<Object> files = new ArrayList<>();
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                // With base path /remote.php/webdav and href /remote.php/webdav/Photos/a.jpg the
                // result is /Photos/a.jpg; getPath also decodes percent-escapes.
                String path = Uri.parse(text(response, "href")).getPath().substring(basePath.length());
                boolean isFolder = response.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                // A folder href may lack the trailing slash, and adding it keeps folder paths
                // uniform.
                if (isFolder && !path.endsWith("/")) {
                    path += "/";
                }
                String length = text(response, "getcontentlength");
                String modified = text(response, "getlastmodified");
                // A missing length or date becomes 0, and folders get the type DIR in place of a
                // content type.
                files.add(new RemoteFile(path, length.isEmpty() ? 0 : Long.parseLong(length),
                        modified.isEmpty() ? 0 : DateUtil.parseDate(modified).getTime(),
                        isFolder ? "DIR" : text(response, "getcontenttype")));
            }
            result.setData(files);
            return result;
        } finally {
            propfind.releaseConnection();
        }
    }

    /**
     * Returns the trimmed text of the first DAV: element with this name anywhere inside element,
     * or "" when there is none.
     */
    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS("DAV:", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
