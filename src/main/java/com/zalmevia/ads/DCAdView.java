/*
 * Shows a single banner ad. getAdsWithDelegateWithKey fetches an XML ad description and the
 * connection callbacks buffer it. processData then turns its top-level elements into
 * adContentDictionary and hands the landscape image URL to a DCDownload. downloadDidFinish puts
 * the downloaded file into the image view and notifies the delegate. The connection fields and
 * flags are state shared by these asynchronous callbacks, and tapping the image reads LinkURL from
 * the same dictionary to pass a target URL to the delegate.
 */
package com.zalmevia.ads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSMutableData;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DCAdView extends RelativeLayout implements View.OnClickListener {
    
    private static final String TAG = "TTR";
    private static final String kDC_ADURL =                 "http://adserver.example/DynamicAd?srvc=dmob&itype=WAP&url=/app/";
    private static final String kDMRAWURL_PARAM =           "dmrawurl=";
    private static final String kGOTO_PARAM =               "clickthrough=";
    
    /**
     * Maps element name to text for the last parsed ad. It is null until a response is parsed, and
     * again after a cancel while loading; while it is null, taps do nothing.
     */
    NSDictionary adContentDictionary;
    DCDownload dcAdDownload;
    
    NSURLConnection urlConnection;
    NSMutableData urlReceivedData;
    long urlExpectedContentLength;
    boolean urlIsLoading = false;
    
    /**
     * Counts images delivered to a delegate; it only increments when delegateClass is set.
     */
    int adCount = 0;
    ImageView dcAdImageView;
    
    /**
     * Receives dcAdOpenWebpage and dcAdLoadedView through selector calls; when it is null, loads
     * still show the image but notify no one.
     */
    private Object delegateClass = null;

    public DCAdView(Context context) {
        super(context);
        
        dcAdImageView = new ImageView(context);
        // The image fills the whole layout and carries the click listener, so a tap anywhere on
        // the ad reaches onClick.
        addView(dcAdImageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        dcAdImageView.setOnClickListener(this);
    }
    
    public void getAdsWithDelegateWithKey(Object delegate, String adKey) {
        delegateClass = delegate;
        // The key is appended raw after the /app/ path of the ad server URL.
        String urlString = kDC_ADURL + adKey;
        NSURL dcURL = NSURL.URLWithString(urlString);
        startConnectionWithURL(dcURL);
    }

    @Override
    public void onClick(View v) {
        if (adContentDictionary == null) {
            return;
        }

        if (adContentDictionary.stringForKey("LinkURL") != null) {
            String urlString = adContentDictionary.stringForKey("LinkURL");
            String trimmedUrlString = urlString;
            int dmRawUrlIndex = urlString.lastIndexOf(kDMRAWURL_PARAM);
            if (dmRawUrlIndex != -1) {
                trimmedUrlString = urlString.substring(dmRawUrlIndex + kDMRAWURL_PARAM.length());
            } else {
                int gotoIndex = urlString.lastIndexOf(kGOTO_PARAM);
                if (gotoIndex != -1) {
                    trimmedUrlString = urlString.substring(gotoIndex + kGOTO_PARAM.length());
                }
            }
    
            NSObject.performSelectorWithObject(delegateClass, new Selector("dcAdOpenWebpage"), trimmedUrlString);
    
        } else if (adContentDictionary.stringForKey("miniapp") != null) {
            
        } else if (adContentDictionary.stringForKey("movie") != null) {
            
        }
    }
    
    private void startConnectionWithURL(NSURL url) {
        
        // Reloads while ignoring cached data, with a ten-second timeout; the callbacks below
        // arrive on this object as the connection delegate.
        NSURLRequest urlRequest = NSURLRequest.requestWithURLCachePolicyAndTimeoutInterval(url, NSURLRequest.CachePolicy.ReloadIgnoringCacheData, 10.0f);
        urlConnection = NSURLConnection.connectionWithRequestDelegate(urlRequest, this);
        // The loading flag and a fresh buffer are set only when a connection object was created.
        if (urlConnection != null) {
            urlIsLoading = true;
            urlReceivedData = new NSMutableData();
        }
    }
    
    @SelectorTarget
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        urlExpectedContentLength = response.expectedContentLength();
        // Drops any bytes buffered so far, so the buffer holds only the body of the latest
        // response.
        urlReceivedData.setLength(0);
    }
    
    @SelectorTarget
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data) {
        urlReceivedData.appendDataByReference(data);
    }
    
    @SelectorTarget
    public void connectionDidFailWithError(NSURLConnection connection, NSError error) {
        
        // Clearing urlIsLoading first means cancelConnection skips cancelling this connection and
        // only stops an image download in progress.
        urlIsLoading = false;
        urlReceivedData = null;
        cancelConnection();
    }
    
    @SelectorTarget
    public void connectionDidFinishLoading(NSURLConnection connection) {
        
        urlIsLoading = false;
        // A null buffer is logged and cancelConnection runs; in either case the buffer and
        // connection references are dropped afterwards.
        if (urlReceivedData != null) {
            processData(urlReceivedData);
        } else {
            Log.e(TAG, "[DCAdView] Error receiving data");
            cancelConnection();
        }
        urlReceivedData = null;
        urlConnection = null;
    }
    
    private void cancelConnection() {

        // Only an in-flight ad request is cancelled here, and cancelling it also discards the
        // current ad dictionary; an image download is cancelled independently.
        if (urlIsLoading) {
            urlIsLoading = false;
            urlConnection.cancel();
            urlConnection = null;
            adContentDictionary = null;
        }
        
        if (dcAdDownload != null) {
            dcAdDownload.cancel();
            dcAdDownload = null;
        }
    }
    
    private void processData(NSData data) {

        createAdDictionaryFromData(data);
        dcAdDownload = null;
        // Caches the image under the temporary ads directory with this view as delegate. If the
        // file already exists, downloadDidFinish runs before this assignment completes.
        dcAdDownload = new DCDownload().initWithURLStringDirectoryDelegateAndIsTemporary(adContentDictionary.stringForKey("LandscapeImageURL"), "ads", this, true);
    }
    
    private void createAdDictionaryFromData(NSData data) {
        
        // A new empty dictionary replaces the previous ad before parsing, so a parse failure
        // caught below leaves it empty.
        adContentDictionary = new NSDictionary();
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // External entities and entity expansion are turned off; a parser that lacks these
                // features carries on without them.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            Document dom = db.parse(data.getInputStream());
            
            // Only the direct element children of the document's first node are read, so
            // <ad><LinkURL>u</LinkURL></ad> yields LinkURL mapped to u.
            Node root = dom.getFirstChild();
            
            NodeList nodes = root.getChildNodes();
            for (int i = 0 ; i < nodes.getLength() ; ++i) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String name = node.getNodeName();
                    String value = getTextContent(node);
                    adContentDictionary.setObjectForKey(value, name);
                }
            }
            
        } catch (SAXException e) {
        } catch (IOException e) {
        } catch (ParserConfigurationException e) {
        } catch (FactoryConfigurationError e) {
        }
        
        // When the stored image URL is non-empty, its host is rewritten from old-media.example to
        // media.example.
        if (!StringUtil.isNullOrEmpty(adContentDictionary.stringForKey("LandscapeImageURL"))) {
            adContentDictionary.setObjectForKey(adContentDictionary.stringForKey("LandscapeImageURL").replace("old-media.example", "media.example"), "LandscapeImageURL");
        }
    }
    
    private static String getTextContent(Node node) {
        StringBuilder sb = new StringBuilder();
        getTextContentInternal(sb, node);
        return sb.toString();
    }
    
    /**
     * Works depth-first, appending each node's own value and then its children's, so
     * <a>x<b>y</b>z</a> gives "xyz". Element nodes have null values and add nothing themselves.
     */
    private static void getTextContentInternal(StringBuilder sb, Node node) {
        String nodeValue = node.getNodeValue();
        if (nodeValue != null) {
            sb.append(nodeValue);
        }
        NodeList nodes = node.getChildNodes();
        int nodesCount = nodes.getLength();
        for (int i = 0; i < nodesCount; i++) {
            getTextContentInternal(sb, nodes.item(i));
        }
    }
    
    @SelectorTarget
    public void downloadDidUpdateProgress(DCDownload theDownload) {
    }
    
    @SelectorTarget
    public void downloadDidFinish(DCDownload theDownload) {
        String filePath = theDownload.filePath();
        // The delegate is told about a loaded view only after the image URI has been set.
        if (filePath != null) {
            dcAdImageView.setImageURI(Uri.fromFile(new File(filePath)));
            if (delegateClass != null) {
                adCount++;
                NSObject.performSelectorWithObject(delegateClass, new Selector("dcAdLoadedView"), this);
            }
        }
    }
}
