/*
 * Static helpers that read text from XML DOM nodes and turn a JSON reply about the latest
 * application into fields of the shared ApplicationData. The JSON parser sets the response code
 * first and reads the other fields only when that code is Success. It stores them both separately
 * and as one "~"-joined string passed to setLatestApplication.
 */
package com.nortevia.contactexporter.parser;

import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ParseManager {
    // Latest Application ...
    private static final String TAG_CODE="code";
    private static final String TAG_APP_TYPE="appType";
    private static final String TAG_APP_IMG_URL="appImgUrl";
    private static final String TAG_APP_PKG_NAME="appPkgName";
    private static final String TAG_VERSION = "version";

    private static final String CHARSET = "UTF8";

    /**
     * Returns the value of the node's first child, or "" when it has no children. By the DOM
     * standard, a first child that is an element yields null.
     */
    public static String getNodeFinalValue(Node node) {
        String returnValue = "";
        int childNodeCount = node.getChildNodes().getLength();
        if( childNodeCount > 0) {
            returnValue = node.getChildNodes().item(0).getNodeValue();
        }
        return returnValue;
    }

    /**
     * Searches all descendants of doc by tag name and takes the first match in document order. It
     * returns "" when nothing matches or the match has no child.
     */
    public static String getValueForNode( Element doc , String key) {
        String returnValue = "";
        NodeList main_nodes = doc.getElementsByTagName(key);
        if( main_nodes.getLength() > 0) {
            Node firstChild = main_nodes.item(0).getFirstChild();
            if (firstChild != null) {
                returnValue = firstChild.getNodeValue();
            }
        }
        return returnValue;
    }

    public static void parseLatestApplicationResponse(String response,Object object)
    {
        AppDebugLog.println("response in  parseUpdateContentResponse : " + response);

        if(response != null && response.length() > 0)
        {
            try
            {
                ApplicationData applicationData = ApplicationData.getSharedInstance();
                JSONObject json = new JSONObject(response);
                int responseCode = json.getInt(TAG_CODE);
                // The numeric code is used as an ordinal of HTTPResponseCode. A number outside its
                // range throws and ends in the catch, which leaves the stored code unchanged.
                applicationData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

                if(applicationData.getResponseCode() == AppConstant.HTTPResponseCode.Success)
                {
                    String latestAppType = json.getInt(TAG_APP_TYPE) + "";
                    String latestAppImgUrl = "http://apps.example/crossappad" + json.getString(TAG_APP_IMG_URL);
                    String latestAppPkgName = json.getString(TAG_APP_PKG_NAME);
                    applicationData.appVersionContent = json.getString(TAG_VERSION);
                    // Joined as image URL, package name, then type. For example, package "a.b" and
                    // type 3 give "<fixed prefix + appImgUrl>~a.b~3".
                    applicationData.latestAppContent = latestAppImgUrl + "~" + latestAppPkgName + "~" + latestAppType;

                    AppDebugLog.println("latestAppContent in  parseUpdateContentResponse : " + applicationData.latestAppContent);
                    applicationData.setLatestApplication(applicationData.latestAppContent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppDebugLog.println("exception in  parseUpdateContentResponse : "+e.getLocalizedMessage());
            }
        }
        else {
            // A null or empty reply is not parsed and counts as a server error.
            ApplicationData applicationData = ApplicationData.getSharedInstance();
            applicationData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }
    }

}
