/*
 * Builds XML request envelopes for a host server, sends them over sockets, and turns the replies
 * into callback results, exceptions or files. Each envelope is an fbsmart root that carries the
 * uid, the device and a sequence number from nextSeq, which persists the counter on every call.
 * The constructor reads the stored counter and calls loadServerConfig, which fills the parallel
 * hosts and ports lists and points the shared connection at the server. Asynchronous operations
 * give a DialogRequest a fetch step that calls queryServers and a finish step that parses the
 * reply for a ResultCallback. Synchronous callers use queryServersOrThrow or sendChecked, which
 * throw ServerMsgException on error or describe text.
 */
package bst;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import bst.SocketClient;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.support.ResultCallback;

@SuppressLint("DefaultLocale")
public class BSTClient {

    /**
     * Static, so every instance shares one counter; each constructor reloads it from the
     * "client_seq" preference, default 1, and nextSeq increments it and writes it back.
     */
    public static int clientSeq;
    public String uid;
    public String device;
    public String version;
    public Activity activity;
    /**
     * Default port; loadServerConfig replaces it with the port after a colon in serverHost, and
     * falls back to 7990 when that parses to 0.
     */
    public int port = 7990;
    /**
     * submitRequest, deleteDish and queryTable store their callback here, and their finish steps
     * read this field, so the callback in effect is the one set most recently on this instance.
     */
    public ResultCallback callback;

    public Handler handler;
    public boolean flag = false;
    public ProgressDialog progressDialog;
    public String progressMessage;
    /**
     * Static host string; loadServerConfig cuts a ":port" suffix off it and stores only the host
     * part back here.
     */
    public static String serverHost;
    /**
     * Parallel to ports: index i of both lists describes one server, and queryServers and
     * queryServersOrThrow contact every entry.
     */
    public List<String> hosts = null;
    public List<Integer> ports = null;
    /**
     * Single shared client used by sendChecked and the downloads; loadServerConfig sets its
     * address.
     */
    public SocketClient connection = SocketClient.getInstance();

    public BSTClient(Activity act) {
        activity = act;
        // Without an Activity, the preferences are read through func.appContext instead, under the
        // same file and key that nextSeq writes.
        if (act != null)
            clientSeq = act.getSharedPreferences("yunPOS", Context.MODE_PRIVATE).getInt("client_seq", 1);
        else
            clientSeq = func.appContext.getSharedPreferences("yunPOS", Context.MODE_PRIVATE).getInt("client_seq", 1);
        hosts = new ArrayList<String>();
        ports = new ArrayList<Integer>();
        // Must follow the list creation above, because loadServerConfig clears and fills both
        // lists.
        loadServerConfig();
        connection.setCharset("UTF-8");
    }

    public BSTClient(Activity act, boolean f) {
        this(act);
        flag = f;
    }

    /**
     * Carries the text shown to the user: the cleaned server error, the describe text, or an I/O
     * error string.
     */
    public static class ServerMsgException extends Exception {

        public ServerMsgException() {
            super();
        }

        public ServerMsgException(String txt) {
            super(txt);
        }
    }

    /**
     * Base64 of the UTF-8 bytes with no line breaks, so "A" becomes "QQ=="; null input gives "".
     * Base64 output is ASCII, so reading it back as UTF-8 loses nothing.
     */
    public static String base64EncodeUtf8(String str) {
        String result = "";
        if (str != null) {
            try {
                result = new String(Base64.encode(str.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same as base64EncodeUtf8 but encodes the GBK bytes, so ASCII input gives the same result and
     * Chinese text gives a different one.
     */
    public static String base64EncodeGbk(String str) {
        String result = "";
        if (str != null) {
            try {
                result = new String(Base64.encode(str.getBytes("GBK"), Base64.NO_WRAP), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 发送消息到主机
     */
    public void submitRequest(String cmdType, String waiterId, String msg, ResultCallback cb) {
        callback = cb;
        // The arguments fill the slots in order: waiterid gets "", param1 gets waiterId and bancid
        // gets msg.
        String txt = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='submit' seq='%d' dnt=\"1\">" +
                        "<data><waiterid>%s</waiterid><deskid/><consumeid/><param1>%s</param1><param2/><bancid>%s</bancid></data></fbsmart>",
                uid, device, nextSeq(),
                "", waiterId, msg);

        // A final copy is needed so the anonymous callback can capture the request.
        final String request = txt;
        DialogRequest dr = new DialogRequest(activity);
        dr.execute("提示", "正在...请稍后...", new DialogRequest.RequestCallback() {
            @Override
            public String fetchResult() {
                return queryServers(request);
            }

            @Override
            public void onFinish(String result) {
                SentryLogcatAdapter.e("<<**", result);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                String errmsg = "";
                String printmsg = "";

                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // The reply is parsed as UTF-8 XML; its msg and print elements carry Base64
                    // text that decodes to GBK bytes.
                    Document doc = db.parse(new InputSource(new ByteArrayInputStream(result.getBytes("UTF-8"))));
                    Element rootElt = doc.getDocumentElement();
                    // A missing msg element gives "" from getElementText, which decodes to an
                    // empty array and leaves errmsg empty.
                    byte[] b = Base64.decode(getElementText(rootElt, "msg"), Base64.DEFAULT);
                    errmsg = new String(b, "GBK");
                    // The inner try lets a missing or malformed print element leave printmsg empty
                    // without losing errmsg.
                    try {
                        byte[] bb = Base64.decode(getElementText(rootElt, "print"), Base64.DEFAULT);
                        printmsg = new String(bb, "GBK");
                    } catch (Exception exx) {
                    }
                } catch (ParserConfigurationException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (SAXException e1) {
                    e1.printStackTrace();
                }
                // The print text takes priority over the msg text. For example, a reply with only
                // msg yields onSuccess(errmsg), and a reply with neither yields error("").
                if (callback != null) {
                    if (!printmsg.equals(""))
                        callback.onSuccess(printmsg);
                    else if (!errmsg.equals(""))
                        callback.onSuccess(errmsg);
                    else
                        callback.error("");
                }
            }
        });
    }

    /**
     * 废单上传
     */
    public void reportWaste(String billid, Dish od, ResultCallback cb) {
        String wasteXml = "";
        // The memo goes through escapeXml, while String.valueOf turns a null remark into the text
        // "null".
        wasteXml += String.format("<row orderid='%s' foodid='%s' waste='%s' memo='%s'/>",
                od.getId(), od.getGds(), od.getQtyStr(), escapeXml(String.valueOf(od.getBz())));
        // billid goes into consumeid; deskid and waiterid are sent empty.
        String txt = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' " +
                        "dev='%s' cmd='post_data' seq='%d' dnt=\"1\"><data><deskid>%s</deskid><waiterid>%s</waiterid><consumeid>%s</consumeid><type>waste</type><waste>%s</waste></data></fbsmart>",
                uid, device, nextSeq(),
                "", "", billid, wasteXml);
        SentryLogcatAdapter.w("BSTClient", txt);
        final String request = txt;
        final ResultCallback callback = cb;
        DialogRequest dr = new DialogRequest(activity);
        dr.execute("稍候", "提交...", new DialogRequest.RequestCallback() {
            @Override
            public String fetchResult() {
                return queryServers(request);
            }

            @Override
            public void onFinish(String rows) {
                if (callback != null) {
                    // Success is judged only by whether the reply text contains "waiter". A
                    // failure reply may be error text or describe text returned by queryServers.
                    if (rows.contains("waiter"))
                        callback.onSuccess("");
                    else
                        callback.error("");
                }
            }
        });
    }

    /**
     * Ampersands are replaced first so the entities added later are not escaped again: "a<b"
     * becomes "a&lt;b", whereas replacing & last would turn it into "a&amp;lt;b".
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * 查询, 结果行以JSON数组文本回调
     */
    public void queryRows(String sql, String field, String gds, ResultCallback cb) {
        // The htmcx command puts "kds" in waiterid, sql in the file element, field in param1 and
        // gds in param2.
        final String request = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='htmcx' seq='%d' dnt=\"1\">" +
                        "<data><waiterid>%s</waiterid><deskid>%s</deskid>< file>%s< /file><param1>%s</param1><param2>%s</param2></data></fbsmart>",
                uid, device, nextSeq(), "kds", "", sql, field, gds);
        final ResultCallback callback = cb;
        DialogRequest dr = new DialogRequest(activity);
        dr.execute("稍候", "查询...", new DialogRequest.RequestCallback() {
            @Override
            public String fetchResult() {
                return queryServers(request);
            }

            @Override
            public void onFinish(String response) {
                try {
                    // The reply is converted to JSON, and the rows are expected under
                    // fbsmart.data.row.
                    XmlToJson.Builder ad = new XmlToJson.Builder(response);
                    JSONObject jo = ad.build().toJson().getJSONObject("fbsmart").getJSONObject("data");
                    if (jo.has("row")) {
                        String row = "";
                        // Repeated row elements convert to a JSONArray and a single row to one
                        // object, so the single case is wrapped in brackets. This way the callback
                        // always receives array text, for example [{"a":"1"}] for one row.
                        if (jo.get("row") instanceof JSONArray)
                            row = jo.getJSONArray("row").toString();
                        else
                            row = "[" + jo.getString("row") + "]";
                        if (callback != null)
                            callback.onSuccess(row);
                    } else if (callback != null)
                        callback.onSuccess("[]");
                } catch (Exception ex) {
                    SentryLogcatAdapter.e("xQuery", ex.getMessage());
                    if (callback != null)
                        callback.error(ex.getMessage());
                }
            }
        });
    }

    // 向所有服务器同时发送请求, 取首个完整的响应
    public final String queryServers(String txt) {
        if (hosts.size() == 0)
            return "";
        final String request = txt;
        // The array is shared between the worker threads, which send, and the polling loop below,
        // which reads each client's getResponse.
        final SocketClient[] clients = new SocketClient[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {//向所有服务器发送查询
            final int left = i;
            clients[left] = new SocketClient();
            // The third argument, 15, is handed to SocketClient unchanged, as it is for every
            // client in this class.
            clients[left].setServer(hosts.get(left), ports.get(left), 15);
            clients[left].setCharset("UTF-8");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = clients[left].send(request);
                    // Each worker makes up to three attempts, stopping once a reply contains the
                    // closing fbsmart tag. The polling loop reads the client's buffered response,
                    // not this local.
                    if (!result.contains("</fbsmart>"))
                        result = clients[left].send(request);
                    if (!result.contains("</fbsmart>"))
                        result = clients[left].send(request);
                }
            }).start();
        }
        try {
            // A short pause before polling gives the workers time to connect.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String result = "";
        // Each pass scans the clients in list order, and the first one whose response contains the
        // closing tag after position 0 wins.
        while (!result.contains("</fbsmart>")) {
            boolean found = false;
            // This flag stays true only if no scanned client reports busy; then the loop ends even
            // without a complete reply.
            boolean flag = true;
            for (int i = 0; i < hosts.size(); i++) {
                StringBuffer msg = clients[i].getResponse();
                if (msg != null && msg.indexOf("</fbsmart>") > 0) {
                    result = msg.toString();
                    found = true;
                    break;
                } else {
                    Thread.yield();
                    if (clients[i].isBusy())
                        flag = false;
                }
            }
            // Once a winner is found, every client is closed, including those still waiting for a
            // reply.
            if (found) {
                for (int i = 0; i < hosts.size(); i++) {//关闭所有客户端连接
                    clients[i].close();
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // When all clients are idle and none replied completely, the first client's response
            // is used as is, which may be err: text or a partial reply.
            if (flag) {
                if (result.equals("") && clients[0].getResponse() != null)
                    result = clients[0].getResponse().toString();
                break;
            }
        }
        // Error text loses its first four characters, the "err:" marker, and both kinds of
        // connection failure are replaced by a fixed Chinese message meaning network connection
        // failed.
        if (result.contains("err:")) {
            result = result.substring(4);//去掉 err:
            if (result.contains("isConnected failed"))
                result = "网络连接失败";
            if (result.contains("connect failed"))
                result = "网络连接失败";
        }
        // If a describe element is present, only its inner text is returned; 10 is the length of
        // "<describe>". For example, "<fbsmart><describe>x</describe></fbsmart>" gives "x". With
        // no describe element both indexes are -1 and the text is kept.
        int p = result.indexOf("<describe>");
        int p2 = result.indexOf("</describe>");
        if (p2 > p) {
            result = result.substring(p + 10, p2);
        }
        return result.toString().trim();
    }

    /**
     * Fetches the whole table with param1 1002 and writes the raw reply as UTF-8 to
     * parent/table.dat. Server errors come from queryServersOrThrow, and write errors are rethrown
     * as ServerMsgException.
     */
    public void saveTableToFile(String table, String parent) throws ServerMsgException {
        String request = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='query' seq='%d' dnt=\"1\">" +
                        "<data><table field='*' param1='1002'>%s</table></data></fbsmart>",
                uid, device, nextSeq(), table);

        String result = queryServersOrThrow(request);
        // The Sentry factory wraps the file stream, and try-with-resources closes it on both
        // success and failure.
        try (FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(new File(parent + "/" + table + ".dat")), new File(parent + "/" + table + ".dat"))) {
            out.write(result.getBytes("UTF-8"));
        } catch (IOException e) {
            SentryLogcatAdapter.e("client", e.toString());
            throw new ServerMsgException(e.toString());
        }
    }

    /** Writes the download to outpath/fileName. On an I/O error the stream is closed and the partial file deleted. */
    private void downloadTo(String request, String outpath, String fileName, long size) {
        try (FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(new File(outpath + "/" + fileName)), new File(outpath + "/" + fileName))) {
            connection.download(request, out, size);
        } catch (IOException e1) {
            e1.printStackTrace();
            SentryLogcatAdapter.e("client", e1.toString());
            new File(outpath + "/" + fileName).delete();
        }
    }

    /**
     * Returns without sending anything when the name contains .bmp, .jpg or .png anywhere, so
     * "a.png.txt" is skipped too. The uid is sent as waiterid, fileName as param1 and path as
     * param2.
     */
    public void downloadFile(String fileName, String path, String outpath, long size) {
        if (fileName.contains(".bmp") || fileName.contains(".jpg") || fileName.contains(".png"))
            return;//跳过图片文件
        String request = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='getfile' seq='%d' dnt=\"1\">" +
                "<data><waiterid>%s</waiterid><deskid/><consumeid/><param1>%s</param1><param2>%s</param2></data></fbsmart>", uid, device, nextSeq(), uid, fileName, path);
        downloadTo(request, outpath, fileName, size);
    }

    /**
     * Uses the same extension check as downloadFile; param2 is fixed to "bmp" instead of a path.
     */
    public void downloadImage(String fileName, String outpath, long size) {
        if (fileName.contains(".bmp") || fileName.contains(".jpg") || fileName.contains(".png"))
            return;//跳过图片文件
        fileName.split("\\.");
        String request = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='getfile' seq='%d' dnt=\"1\">" +
                "<data><waiterid>%s</waiterid><deskid/><consumeid/><param1>%s</param1><param2>bmp</param2></data></fbsmart>", uid, device, nextSeq(), uid, fileName);
        downloadTo(request, outpath, fileName, size);
    }

    /**
     * Reads the attribute from the first descendant with tagName, in document order. A null
     * element, a missing tag or a missing attribute all give "".
     */
    public final String getElementAttr(Element ele, String tagName, String attr) {
        if (ele == null)
            return "";
        NodeList nodes = ele.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            Node item = nodes.item(0);
            NamedNodeMap attrs = item.getAttributes();
            Node node = attrs.getNamedItem(attr);
            if (node != null)
                return node.getNodeValue();
        }
        return "";
    }

    /**
     * The node must have an attribute map, as DOM elements do, because getAttributes returns null
     * for other node kinds; a null node gives "".
     */
    public final String getAttribute(Node node, String attr) {
        if (node == null)
            return "";
        NamedNodeMap attrs = node.getAttributes();
        Node item = attrs.getNamedItem(attr);
        if (item != null)
            return item.getNodeValue();
        return "";
    }

    /**
     * Returns the value of the first child of the first matching element. Plain text gives its
     * text, but an element child gives null from getNodeValue; a missing tag or an empty element
     * gives "".
     */
    public final String getElementText(Element ele, String tagName) {
        if (ele == null)
            return "";
        NodeList nodes = ele.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item.getFirstChild() != null)
                return item.getFirstChild().getNodeValue();
        }
        return "";
    }

    /**
     * Unlike getElementText, this returns null rather than "" when the node has no child, and the
     * node itself must not be null.
     */
    public final String getNodeText(Node node) {
        if (node.getFirstChild() != null)
            return node.getFirstChild().getNodeValue();
        return null;
    }

    /**
     * Shows a dialog only when progressMessage is set; it can be cancelled, and the listener adds
     * no action.
     */
    public void showProgress() {
        if (progressMessage != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            progressDialog.show();
        }
    }

    /**
     * An IllegalArgumentException from dismiss is caught here, such as when the dialog's window is
     * no longer attached; dismissProgress does the same steps without catching it.
     */
    public void hideProgress() {
        hideProgressBar(false);
        if (progressMessage != null) {
            if (progressDialog != null && progressDialog.isShowing())
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                }
        }
    }

    public void dismissProgress() {
        hideProgressBar(false);
        if (progressMessage != null) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Always hides the activity's indeterminate progress indicator whatever the argument, so it
     * needs a non-null activity.
     */
    public void hideProgressBar(boolean flag) {
        activity.setProgressBarIndeterminateVisibility(false);
    }

    public void loadServerConfig() {
        uid = KdsCenter.deviceId;
        device = "android";
        version = "1.1";
        hosts.clear();
        ports.clear();
        if (serverHost != null) {
            String[] parts = serverHost.split(":");
            serverHost = parts[0];
            if (parts.length > 1)
                port = KdsCenter.parseIntOrZero(parts[1]);
            if (port == 0)
                port = 7990;
            hosts.add(serverHost);
            ports.add(port);
        } else
            serverHost = "192.168.0.100";
        connection.setServer(serverHost, port, 15);
    }

    // 同 queryServers, 但服务器返回错误或描述信息时抛出异常
    public final String queryServersOrThrow(String request) throws ServerMsgException {
        final String _request = request;
        final SocketClient[] clients = new SocketClient[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {//向所有服务器发送查询
            final int left = i;
            clients[left] = new SocketClient();
            clients[left].setServer(hosts.get(left), ports.get(left), 15);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = clients[left].send(_request);
                    if (!result.contains("</fbsmart>"))
                        result = clients[left].send(_request);
                    if (!result.contains("</fbsmart>"))
                        result = clients[left].send(_request);
                }
            }).start();
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String result = "";
        while (!result.contains("</fbsmart>")) {
            boolean found = false;
            boolean flag = true;
            for (int i = 0; i < hosts.size(); i++) {
                StringBuffer msg = clients[i].getResponse();
                if (msg != null && msg.indexOf("</fbsmart>") > 0) {
                    result = msg.toString();
                    found = true;
                    break;
                } else {
                    Thread.yield();
                    if (clients[i].isBusy())
                        flag = false;
                }
            }
            if (found) {
                for (int i = 0; i < hosts.size(); i++) {//关闭所有客户端连接
                    clients[i].close();
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (flag) {
                // The length check matters for an empty host list, where clients[0] does not
                // exist.
                if (result.isEmpty() && clients.length > 0 && clients[0].getResponse() != null)
                    result = clients[0].getResponse().toString();
                break;
            }
        }
        if (result.contains("err:")) {
            String txt = result.substring(4);//去掉 err:
            if (txt.contains("isConnected failed"))
                txt = "网络连接失败";
            if (txt.contains("connect failed"))
                txt = "网络连接失败";
            // The exception message is the cleaned error text, such as the network connection
            // failed message.
            throw new ServerMsgException(txt);
        }
        int p = result.indexOf("<describe>");
        int p2 = result.indexOf("</describe>");
        if (p2 > p) {
            result = result.substring(p + 10, p2);
            // The describe text becomes the exception message, so a reply that carries one is
            // never returned as data.
            throw new ServerMsgException(result);
        }
        return result.toString().trim();
    }

    /**
     * Synchronized so that concurrent callers get distinct numbers. If the stored value is 5, this
     * returns 6 and stores 6, and apply writes it in the background.
     */
    public synchronized int nextSeq() {
        clientSeq++;
        SharedPreferences.Editor settings;
        if (activity != null)
            settings = activity.getSharedPreferences("yunPOS", Context.MODE_PRIVATE).edit();
        else
            settings = func.appContext.getSharedPreferences("yunPOS", Context.MODE_PRIVATE).edit();
        settings.putInt("client_seq", clientSeq);
        settings.apply();
        return clientSeq;
    }

    /**
     * Uses only the shared connection with two attempts, then applies the same err: and describe
     * rules as queryServersOrThrow.
     */
    public final String sendChecked(String xml) throws ServerMsgException {
        String result = connection.send(xml);
        if (!result.contains("</fbsmart>"))
            result = connection.send(xml);
        if (result.contains("err:")) {
            result = result.substring(4);//去掉 err:
            if (result.contains("isConnected failed"))
                result = "网络连接失败";
            if (result.contains("connect failed"))
                result = "网络连接失败";
            throw new ServerMsgException(result);
        }
        int p = result.indexOf("<describe>");
        int p2 = result.indexOf("</describe>");
        if (p2 > p) {
            result = result.substring(p + 10, p2);
            throw new ServerMsgException(result);
        }
        return result.trim();
    }

    /**
     * 向主机校验, 返回 opt 节点的 uuid 属性
     *
     * @throws ServerMsgException 服务器返回错误信息时
     */
    public String checkUuid(String desk, String param) throws ServerMsgException {
        // The check command puts desk in param1, the uid in pcname and param in txt.
        String txt = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' " +
                "dev='%s' cmd='check' seq='%d' dnt=\"1\"><data><param1>%s</param1><pcname>%s</pcname><txt>%s</txt></data></fbsmart>", uid, device, nextSeq(),
                desk, uid, param);
        String result = sendChecked(txt);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            Element rootElt = doc.getDocumentElement();
            SentryLogcatAdapter.e("client", getElementAttr(rootElt, "opt", "uuid"));
            return getElementAttr(rootElt, "opt", "uuid");
        } catch (Exception e) {
            SentryLogcatAdapter.e("client", e.toString());
        }
        return "";
    }

    /**
     * 退菜
     */
    public void deleteDish(Dish od, String reason, ResultCallback cb) {
        callback = cb;
        // The quantity is sent negated, so qty 2 becomes -2.000000 through %f. od.getId fills both
        // xiaofmxid and uid, and the %d slot needs an integral type, or String.format throws.
        final String txt = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='deldish' seq='%d' dnt=\"1\">" +
                        "<data><deskid>%s</deskid><rens>%s</rens><waiterid>%s</waiterid><consumeid>%s</consumeid><detail>" +
                        "<xiaofmx><xiaofmxid>%s</xiaofmxid><uid>%d</uid><dishid>%s</dishid><qty>%f</qty><qty2>%f</qty2><tasteid/>" +
                        "<dishremark>%s</dishremark><chucfs>0</chucfs><price>-1</price><unit>%s</unit></xiaofmx></detail></data></fbsmart>",
                uid, device, nextSeq(),
                od.getDesk(), od.getPerson(), "", od.getBillid(),
                od.getId(), od.getId(), od.getGds(), 0.0F - od.getQty().floatValue(), 0f, reason, od.getUnit());
        DialogRequest dr = new DialogRequest(activity);
        dr.execute("稍候", "退菜中...", new DialogRequest.RequestCallback() {
            @Override
            public String fetchResult() {
                return queryServers(txt);
            }

            @Override
            public void onFinish(String rows) {
                if (callback != null) {
                    // Uses the same success test on "waiter" as reportWaste.
                    if (rows.contains("waiter"))
                        callback.onSuccess("");
                    else
                        callback.error("");
                }
            }
        });
    }

    /**
     * 读数据库
     *
     * @param table 表名
     * @param cb    结果回调
     */
    public void queryTable(final String table, ResultCallback cb) {
        // The request is sent for any table, but only Chuf, stCategory and tuidyy replies are
        // parsed. Each record element's f1, f2 and f3 attributes become one Cate, and any other
        // table reports "no data!". The callback is called without a null check here, so cb must
        // not be null.
        callback = cb;
        String txt = String.format("<?xml version='1.0' encoding='UTF-8'?>\n\n<fbsmart UID='%s' dev='%s' cmd='query' seq='%d' dnt=\"1\">" +
                "<data><table field='*' param1=''>%s</table></data></fbsmart>", uid, device, nextSeq(), table);
        final String request = txt;
        DialogRequest dr = new DialogRequest(activity);
        dr.execute("提示...", "请稍后......", new DialogRequest.RequestCallback() {
            @Override
            public String fetchResult() {
                return queryServers(request);
            }

            @Override
            public void onFinish(String rows) {
                if (table.equals("Chuf") || table.equals("stCategory") || table.equals("tuidyy")) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new ByteArrayInputStream(rows.getBytes("UTF-8"))));
                        Element rootElt = doc.getDocumentElement();
                        List<Cate> rst = new ArrayList<Cate>();
                        Node node;
                        NodeList nodes = rootElt.getElementsByTagName("record");
                        for (int i = 0; i < nodes.getLength(); i++) {
                            node = nodes.item(i);
                            rst.add(new Cate(getAttribute(node, "f1"), getAttribute(node, "f2"), getAttribute(node, "f3")));
                        }
                        // The callback receives a List of Cate objects here, not text.
                        callback.onSuccess(rst);
                    } catch (Exception e) {
                        SentryLogcatAdapter.e("client", e.toString());
                        callback.error(e.toString());
                    }
                } else
                    callback.error("no data!");
            }
        });
    }
}
