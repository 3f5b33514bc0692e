/*
 * Each request is routed in serve by method and exact path. The list page and each download read
 * table_vault afresh, so both see the rows as they are at that moment. Pages are built as strings:
 * resource text and names pass through escape, link targets through urlEncode. An upload goes from
 * NanoHTTPD's temporary file into a copy under Upload/, then through MediaScanner.toFileItem into
 * VaultService.hideFiles, and whether the copy has left Upload/ afterwards decides the reply. The
 * only state is the context given at construction.
 */
package com.elravan.gallerylock.server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.vault.MediaScanner;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The Wi-Fi transfer's HTTP server (CoreService runs it):
 * GET / lists the vault's files by album, with an upload form;
 * GET /download?file=NAME sends the vault file whose table_vault row has that vault file name,
 * under its original name;
 * POST /upload (multipart, field "file") saves the file under the root's "Upload/" folder and
 * hides it into the "main" album.
 */
public class TransferServer extends NanoHTTPD {
    /**
     * Pages declare UTF-8 because resource strings and file names may hold non-ASCII text.
     */
    private static final String MIME_HTML_UTF8 = "text/html; charset=utf-8";

    /**
     * Application context from CoreService, used for the database, string resources and hiding.
     */
    private final Context context;

    public TransferServer(Context context, int port) {
        super(port);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Any other method and path pair, such as POST / or GET /upload, falls through to the
        // plain 404 at the end.
        if (session.getMethod() == Method.GET && "/".equals(uri)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML_UTF8, listPage());
        }
        if (session.getMethod() == Method.GET && "/download".equals(uri)) {
            // Only the first "file" value counts; a missing or empty list becomes null, which
            // download answers with 404.
            List<String> names = session.getParameters().get("file");
            return download(names == null || names.isEmpty() ? null : names.get(0));
        }
        if (session.getMethod() == Method.POST && "/upload".equals(uri)) {
            return upload(session);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    /**
     * Every call runs a full query, so listing and each download re-read the whole table.
     */
    private ArrayList<MediaItem> queryVault() {
        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        // created on demand, as VaultService does
        if (!db.tableExists(database, "table_vault")) {
            db.createTable(database, "table_vault");
        }
        return db.queryAll(database, "table_vault");
    }

    private String listPage() {
        // LinkedHashMap keeps albums in the order their first row comes from queryAll, and rows
        // keep that order within an album; rows main, video, main give main (2) then video (1).
        Map<String, List<MediaItem>> albums = new LinkedHashMap<>();
        for (MediaItem item : queryVault()) {
            List<MediaItem> album = albums.get(item.albumKey);
            if (album == null) {
                album = new ArrayList<>();
                albums.put(item.albumKey, album);
            }
            album.add(item);
        }

        StringBuilder body = new StringBuilder();
        body.append("<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"file\"> ")
                .append("<input type=\"submit\" value=\"").append(escape(context.getString(R.string.wifiUpload)))
                .append("\"></form>");
        // Only an empty table leaves no albums; the upload form is still shown above the note.
        if (albums.isEmpty()) {
            body.append("<p>").append(escape(context.getString(R.string.wifiNoFiles))).append("</p>");
        }
        for (Map.Entry<String, List<MediaItem>> album : albums.entrySet()) {
            body.append("<h2>").append(escape(albumName(album.getKey())))
                    .append(" (").append(album.getValue().size()).append(")</h2><ul>");
            for (MediaItem item : album.getValue()) {
                // The link carries the vault file's name, which download matches, while the text
                // shows the original name, so two items with the same original name still get
                // distinct links.
                body.append("<li><a href=\"/download?file=")
                        .append(urlEncode(new File(item.encryptPath).getName())).append("\">")
                        .append(escape(new File(item.path).getName())).append("</a></li>");
            }
            body.append("</ul>");
        }
        return page(body.toString());
    }

    /**
     * Searches all rows and sends the first whose vault file name matches and which exists as a
     * regular file, so only files listed in table_vault can be sent; an empty name, no match, or a
     * row whose file is gone gives 404.
     */
    private Response download(String vaultName) {
        if (!TextUtils.isEmpty(vaultName)) {
            for (MediaItem item : queryVault()) {
                File file = new File(item.encryptPath);
                if (vaultName.equals(file.getName()) && file.isFile()) {
                    try {
                        // The length is read once here for Content-Length, and the open stream is
                        // handed to NanoHTTPD to send.
                        Response response = newFixedLengthResponse(Response.Status.OK,
                                "application/octet-stream", new FileInputStream(file), file.length());
                        response.addHeader("Content-Disposition",
                                contentDisposition(new File(item.path).getName()));
                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failure to open ends the search instead of trying a later row with the
                        // same name, and falls through to the 404.
                        break;
                    }
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private Response upload(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        // Browsers send file names as UTF-8 but no charset; NanoHTTPD would read them as ASCII.
        String contentType = session.getHeaders().get("content-type");
        // A charset the sender gave is kept; "multipart/form-data; boundary=X" becomes
        // "multipart/form-data; boundary=X; charset=UTF-8".
        if (contentType != null && !contentType.toLowerCase().contains("charset")) {
            session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
        }
        try {
            // parseBody maps each uploaded field to a temporary file path and puts the file name
            // the client sent into the parameters under the same field name.
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            e.printStackTrace();
            return resultPage(Response.Status.BAD_REQUEST, context.getString(R.string.wifiUploadFailed));
        }
        String tempPath = files.get("file");
        List<String> names = session.getParameters().get("file");
        // only the name: a sent path must not lead out of the folder
        String name = names == null || names.isEmpty() ? "" : new File(names.get(0)).getName();
        // A request without a file part, or whose name is empty, gets 400 before anything is
        // written.
        if (tempPath == null || TextUtils.isEmpty(name)) {
            return resultPage(Response.Status.BAD_REQUEST, context.getString(R.string.wifiUploadFailed));
        }

        // getSdCardPath's result is joined with no separator, so it must end with one. If mkdirs
        // fails, the copy below throws and the reply is 500.
        File uploadDir = new File(ImageUtils.getSdCardPath() + "Upload/");
        uploadDir.mkdirs();
        // A file of the same name already in Upload/ is overwritten, since FileOutputStream
        // truncates it.
        File target = new File(uploadDir, name);
        try {
            // the temporary file is deleted when the request ends
            copy(new File(tempPath), target);
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed so no broken file stays in Upload/.
            target.delete();
            return resultPage(Response.Status.INTERNAL_ERROR, context.getString(R.string.wifiUploadFailed));
        }

        ArrayList<FileItem> addList = new ArrayList<>();
        // The outcome of hiding is judged only by whether target is still in place afterwards.
        addList.add(MediaScanner.toFileItem(target));
        VaultService.hideFiles(context, new ArrayList<>(addList), addList, "main", null, 1);
        // hiding moves the file away from Upload/
        if (target.exists()) {
            // A file still in Upload/ counts as a failure and is left there; on success the
            // message shows the stripped name, not the path the client sent.
            return resultPage(Response.Status.INTERNAL_ERROR, context.getString(R.string.wifiUploadFailed));
        }
        return resultPage(Response.Status.OK, context.getString(R.string.wifiUploadDone, name));
    }


    /**
     * Three built-in keys map to localized names; any other key is shown as stored, and a null key
     * becomes an empty heading through escape.
     */
    private String albumName(String albumKey) {
        if ("main".equals(albumKey)) {
            return context.getString(R.string.nameMainAlbum);
        } else if ("video".equals(albumKey)) {
            return context.getString(R.string.nameVideoAlbum);
        } else if ("important".equals(albumKey)) {
            return context.getString(R.string.nameImportantAlbum);
        }
        return albumKey;
    }

    /**
     * Every outcome gets a full page with a link back to the list, and the status code still tells
     * success from failure.
     */
    private Response resultPage(Response.IStatus status, String message) {
        return newFixedLengthResponse(status, MIME_HTML_UTF8, page("<p>" + escape(message)
                + "</p><p><a href=\"/\">" + escape(context.getString(R.string.wifiBackToList)) + "</a></p>"));
    }

    /**
     * Every page gets the same shell; the viewport tag scales it to phone screens.
     */
    private String page(String body) {
        String title = escape(context.getString(R.string.wifiPageTitle));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /**
     * The header is written in ASCII: a plain fallback name plus the UTF-8 name (RFC 5987).
     */
    private static String contentDisposition(String name) {
        StringBuilder ascii = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Quotes, backslashes and anything outside printable ASCII become underscores so the
            // quoted fallback cannot break the header; Café "1".jpg becomes Caf_ _1_.jpg.
            ascii.append(c >= 0x20 && c < 0x7f && c != '"' && c != '\\' ? c : '_');
        }
        // URLEncoder does form encoding, turning spaces into + and leaving * as is, so both are
        // rewritten in percent form; a literal + was already %2B. "a b*.jpg" becomes
        // "a%20b%2A.jpg".
        return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + urlEncode(name).replace("+", "%20").replace("*", "%2A");
    }

    private static String urlEncode(String s) {
        try {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        // Null becomes empty, so a missing name or key prints nothing instead of failing.
        return TextUtils.htmlEncode(s == null ? "" : s);
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // Copies in 64 KiB chunks. Try-with-resources closes both streams even when a write
            // fails, before the caller deletes the target.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
