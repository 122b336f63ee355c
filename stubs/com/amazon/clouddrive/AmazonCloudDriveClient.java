// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): instead of a server's client this
// is a small working drive that keeps its nodes and file contents in a folder on this machine
// (default <app files>/clouddrive, or the folder named by the system property "clouddrive.root").
// It lists, uploads, downloads, renames, trashes and counts the quota for real.
package com.amazon.clouddrive;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.Forbidden;
import com.amazon.clouddrive.exceptions.InvalidParameter;
import com.amazon.clouddrive.exceptions.RebuildRequestException;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.exceptions.SystemFault;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.CloudDriveGrant;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.CreateNodeResponse;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetAccountEndpointRequest;
import com.amazon.clouddrive.model.GetAccountEndpointResponse;
import com.amazon.clouddrive.model.GetAccountQuotaRequest;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.amazon.clouddrive.model.GetChangesRequest;
import com.amazon.clouddrive.model.GetChangesResponse;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.amazon.clouddrive.model.ImageProperties;
import com.amazon.clouddrive.model.ListNodesInTrashRequest;
import com.amazon.clouddrive.model.ListNodesInTrashResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.MoveNodeToTrashResponse;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.Suppress;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UpdateNodeResponse;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.clouddrive.model.UploadFileResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A drive kept in a local folder: root/account.properties (quota, change counter, grants),
 * root/nodes/ID.json (one node each) and root/content/ID (a file's bytes).
 */
public class AmazonCloudDriveClient implements AmazonCloudDrive {

    /** System property naming the drive folder. */
    public static final String ROOT_PROPERTY = "clouddrive.root";

    private static final Object LOCK = new Object();
    private static final String KIND_FILE = "FILE";
    private static final String KIND_FOLDER = "FOLDER";
    private static final String STATUS_AVAILABLE = "AVAILABLE";
    private static final String STATUS_TRASH = "TRASH";
    private static final String KEY_QUOTA = "quota";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_LAST_CHANGE = "lastChange";
    private static final String KEY_RETAIL_ENDPOINT = "retailEndpoint";
    private static final String KEY_GRANT_PREFIX = "grant.";
    /** Size of a new account: 5 GiB, kept in account.properties where it can be changed. */
    private static final long NEW_ACCOUNT_QUOTA = 5L * 1024 * 1024 * 1024;
    private static final String SEQ_FIELD = "changeSequence";
    private static final int BUFFER_SIZE = 64 * 1024;

    private final File mRoot;
    private final String mClientName;

    /**
     * @param accountConfiguration the account; its sign-in manager gives the app's context
     * @param clientConfiguration how the client names itself, stored as the creator of new nodes
     */
    public AmazonCloudDriveClient(AccountConfiguration accountConfiguration,
            ClientConfiguration clientConfiguration) {
        // Only the app's context is taken from the account configuration, and no sign-in token is
        // read or sent. In the SDK, the authorization manager supplies the access token that goes
        // with each request to the service.
        Context context = accountConfiguration.getConnectionFactory().getAuthorizationManager()
                .getContext();
        String root = System.getProperty(ROOT_PROPERTY);
        mRoot = root != null ? new File(root) : new File(context.getFilesDir(), "clouddrive");
        mClientName = clientConfiguration.getUserAgent();
    }

    /** @return the folder the drive is kept in */
    public File getRootFolder() {
        return mRoot;
    }

    @Override
    public ListNodesResponse listNodes(ListNodesRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            ensureAccount();
            // The request is ignored here, so its filters, sort, limit and start token have no
            // effect. Every available node comes back in one page with a null next token. The SDK
            // passes those fields to the service, which filters the list and splits it into pages.
            return new ListNodesResponse(readNodes(STATUS_AVAILABLE), null);
        }
    }

    @Override
    public ListNodesInTrashResponse listNodesInTrash(ListNodesInTrashRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            ensureAccount();
            // As with listNodes, the request is ignored: every trashed node comes back in one page
            // with a null next token. In the SDK, the service filters and pages the trash list.
            return new ListNodesInTrashResponse(readNodes(STATUS_TRASH), null);
        }
    }

    @Override
    public GetChangesResponse getChanges(GetChangesRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            Properties account = ensureAccount();
            long from = 0;
            if (request.getCheckpoint() != null) {
                try {
                    // A checkpoint here must be a decimal change number that this class produced;
                    // any other text gives InvalidParameter. In the SDK, the checkpoint is a
                    // string issued by the service and passed back unchanged.
                    from = Long.parseLong(request.getCheckpoint());
                } catch (NumberFormatException e) {
                    throw new InvalidParameter("Bad checkpoint: " + request.getCheckpoint());
                }
            }
            List<Node> changed = new ArrayList<>();
            for (JSONObject json : readAll()) {
                if (json.optLong(SEQ_FIELD) > from) {
                    changed.add(toNode(json));
                }
            }
            long current = Long.parseLong(account.getProperty(KEY_SEQUENCE, "0"));
            return new GetChangesResponse(changed, String.valueOf(Math.max(current, from)));
        }
    }

    @Override
    public GetAccountQuotaResponse getAccountQuota(GetAccountQuotaRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            Properties account = ensureAccount();
            long quota = Long.parseLong(account.getProperty(KEY_QUOTA));
            List<CloudDriveGrant> grants = new ArrayList<>();
            for (String key : account.stringPropertyNames()) {
                if (key.startsWith(KEY_GRANT_PREFIX)) {
                    grants.add(new CloudDriveGrant(key.substring(KEY_GRANT_PREFIX.length()),
                            account.getProperty(key)));
                }
            }
            return new GetAccountQuotaResponse(quota, Math.max(0, quota - usedBytes()),
                    account.getProperty(KEY_LAST_CHANGE), grants);
        }
    }

    @Override
    public GetAccountEndpointResponse getAccountEndpoint(GetAccountEndpointRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            Properties account = ensureAccount();
            // In this stub, the content endpoint is a file URI of the local content folder and the
            // second value is the "localhost" written into account.properties. In the SDK, both
            // are the service's network addresses for the account.
            return new GetAccountEndpointResponse(Uri.fromFile(contentFolder()).toString(),
                    account.getProperty(KEY_RETAIL_ENDPOINT));
        }
    }

    @Override
    public CreateNodeResponse createNode(CreateNodeRequest request)
            throws CloudDriveException, InterruptedException {
        if (!KIND_FOLDER.equals(request.getKind())) {
            throw new InvalidParameter("Only folders are created without content: " + request.getKind());
        }
        synchronized (LOCK) {
            ensureAccount();
            List<String> parents = checkParents(request.getParents());
            checkName(request.getName(), parents, null);
            Node node = newNode(request.getName(), KIND_FOLDER, parents);
            save(node);
            CreateNodeResponse response = new CreateNodeResponse();
            response.copyFrom(node);
            return response;
        }
    }

    @Override
    public UpdateNodeResponse updateNode(UpdateNodeRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            ensureAccount();
            Node node = toNode(read(request.getId()));
            if (request.getName() != null && !request.getName().equals(node.getName())) {
                checkName(request.getName(), node.getParents(), node.getId());
                node.setName(request.getName());
            }
            if (request.getDescription() != null) {
                node.setDescription(request.getDescription());
            }
            touch(node);
            save(node);
            UpdateNodeResponse response = new UpdateNodeResponse();
            response.copyFrom(node);
            return response;
        }
    }

    @Override
    public GetNodeResponse getNode(GetNodeRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            ensureAccount();
            Node node = toNode(read(request.getId()));
            GetNodeResponse response = new GetNodeResponse();
            response.copyFrom(node);
            if (request.getTempLink() && KIND_FILE.equals(node.getKind())) {
                // The temporary link here is a file URI to the stored bytes on this machine, and
                // it works only where that folder can be read. In the SDK, the temporary link is
                // an HTTPS download URL issued by the service.
                response.setTempLink(Uri.fromFile(contentFile(node.getId())).toString());
            }
            return response;
        }
    }

    @Override
    public MoveNodeToTrashResponse moveNodeToTrash(MoveNodeToTrashRequest request)
            throws CloudDriveException, InterruptedException {
        synchronized (LOCK) {
            ensureAccount();
            Node node = toNode(read(request.getId()));
            if (Boolean.TRUE.equals(node.isRoot())) {
                throw new InvalidParameter("The root folder cannot be trashed");
            }
            if (!STATUS_TRASH.equals(node.getStatus())) {
                node.setStatus(STATUS_TRASH);
                node.setExclusivelyTrashed(true);
                touch(node);
                save(node);
                if (KIND_FOLDER.equals(node.getKind())) {
                    trashChildren(node.getId());
                }
            }
            MoveNodeToTrashResponse response = new MoveNodeToTrashResponse();
            response.copyFrom(node);
            return response;
        }
    }

    @Override
    public UploadFileResponse uploadFile(UploadFileRequest request, ProgressListener listener)
            throws CloudDriveException, InterruptedException {
        if (request.getName() == null || request.getName().isEmpty() || request.getInputStream() == null) {
            throw new InvalidParameter("An upload needs a name and content");
        }
        List<String> parents;
        synchronized (LOCK) {
            ensureAccount();
            parents = checkParents(request.getParents());
            checkName(request.getName(), parents, null);
        }
        File temp = new File(contentFolder(), "upload-" + UUID.randomUUID());
        String md5;
        long size = 0;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = readChunk(in, buffer)) > 0) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    size += read;
                    if (listener != null) {
                        listener.onProgress(size, Math.max(size, request.getContentLength()));
                    }
                }
            }
            md5 = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            temp.delete();
            throw new SystemFault(e.getMessage());
        } catch (IOException e) {
            temp.delete();
            throw new SystemFault("Could not store upload: " + e.getMessage());
        } catch (InterruptedException | CloudDriveException e) {
            temp.delete();
            throw e;
        }
        synchronized (LOCK) {
            try {
                Properties account = ensureAccount();
                if (request.getSuppress() != Suppress.Deduplication) {
                    for (JSONObject json : readAll()) {
                        JSONObject content = json.optJSONObject("contentProperties");
                        if (STATUS_AVAILABLE.equals(json.optString("status")) && content != null
                                && md5.equals(content.optString("md5"))) {
                            throw new ConflictError("CONTENT_ALREADY_EXISTS",
                                    "A file with the same content exists: " + json.optString("id"));
                        }
                    }
                }
                long quota = Long.parseLong(account.getProperty(KEY_QUOTA));
                if (usedBytes() + size > quota) {
                    throw new Forbidden("INSUFFICIENT_STORAGE", "File size exceeds account allowance.");
                }
                checkName(request.getName(), parents, null);
                Node node = newNode(request.getName(), KIND_FILE, parents);
                node.setProperties(request.getProperties());
                node.setContentProperties(describeContent(request.getName(), temp, md5, size));
                if (!temp.renameTo(contentFile(node.getId()))) {
                    throw new SystemFault("Could not store content of " + request.getName());
                }
                save(node);
                UploadFileResponse response = new UploadFileResponse();
                response.copyFrom(node);
                return response;
            } finally {
                temp.delete();
            }
        }
    }

    @Override
    public void downloadFile(DownloadFileRequest request, ProgressListener listener)
            throws CloudDriveException, InterruptedException {
        File content;
        synchronized (LOCK) {
            ensureAccount();
            Node node = toNode(read(request.getId()));
            if (!KIND_FILE.equals(node.getKind())) {
                throw new InvalidParameter("Only files have content: " + request.getId());
            }
            content = contentFile(node.getId());
            ContentProperties properties = node.getContentProperties();
            if (request.getViewBox() > 0 && properties != null && properties.getImage() != null) {
                writeScaled(content, request.getViewBox(), request.getOutputStream(), listener);
                return;
            }
        }
        long total = content.length();
        long done = 0;
        try (InputStream in = new FileInputStream(content)) {
            OutputStream out = request.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, read);
                done += read;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new SystemFault("Could not read content of " + request.getId() + ": " + e.getMessage());
        }
    }

    /** Writes an image scaled so that its longest side is at most viewBox, as JPEG. */
    private static void writeScaled(File content, int viewBox, OutputStream out, ProgressListener listener)
            throws CloudDriveException {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(content.getPath());
        if (bitmap == null) {
            throw new SystemFault("Could not decode image " + content.getName());
        }
        float scale = Math.min(1f, viewBox / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, buffer);
        try {
            buffer.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new SystemFault("Could not write image: " + e.getMessage());
        }
        if (listener != null) {
            listener.onProgress(buffer.size(), buffer.size());
        }
    }

    private static int readChunk(InputStream in, byte[] buffer) throws CloudDriveException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            // The stream is spent, so only a new request with a new stream can go on.
            throw new RebuildRequestException("Could not read upload stream: " + e.getMessage());
        }
    }

    private File nodeFolder() {
        return new File(mRoot, "nodes");
    }

    private File contentFolder() {
        return new File(mRoot, "content");
    }

    private File contentFile(String id) {
        return new File(contentFolder(), id);
    }

    private File accountFile() {
        return new File(mRoot, "account.properties");
    }

    /** Loads the account, creating the folders, the account file and the root folder node once. */
    private Properties ensureAccount() throws CloudDriveException {
        nodeFolder().mkdirs();
        contentFolder().mkdirs();
        Properties account = new Properties();
        File file = accountFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                account.load(in);
            } catch (IOException e) {
                throw new SystemFault("Could not read account: " + e.getMessage());
            }
            return account;
        }
        account.setProperty(KEY_QUOTA, String.valueOf(NEW_ACCOUNT_QUOTA));
        account.setProperty(KEY_SEQUENCE, "0");
        account.setProperty(KEY_RETAIL_ENDPOINT, "localhost");
        storeAccount(account);
        Node root = newNode("root", KIND_FOLDER, Collections.<String>emptyList());
        root.setIsRoot(true);
        save(root);
        return loadAccount();
    }

    private Properties loadAccount() throws CloudDriveException {
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(accountFile())) {
            account.load(in);
        } catch (IOException e) {
            throw new SystemFault("Could not read account: " + e.getMessage());
        }
        return account;
    }

    private void storeAccount(Properties account) throws CloudDriveException {
        try (OutputStream out = new FileOutputStream(accountFile())) {
            account.store(out, "local cloud drive account");
        } catch (IOException e) {
            throw new SystemFault("Could not write account: " + e.getMessage());
        }
    }

    private Node newNode(String name, String kind, List<String> parents) {
        Node node = new Node();
        node.setId(UUID.randomUUID().toString().replace("-", ""));
        node.setName(name);
        node.setKind(kind);
        node.setStatus(STATUS_AVAILABLE);
        node.setParents(new ArrayList<>(parents));
        node.setCreatedBy(mClientName);
        String now = formatDate(new Date());
        node.setCreatedDate(now);
        node.setModifiedDate(now);
        node.setVersion(1L);
        node.setIsRoot(false);
        node.setIsShared(false);
        node.setExclusivelyTrashed(false);
        node.setRecursivelyTrashed(false);
        return node;
    }

    private void touch(Node node) {
        node.setModifiedDate(formatDate(new Date()));
        node.setVersion(node.getVersion() == null ? 1L : node.getVersion() + 1);
    }

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parents default to the root folder; each one must be an available folder. */
    private List<String> checkParents(List<String> parents) throws CloudDriveException {
        if (parents == null || parents.isEmpty()) {
            for (JSONObject json : readAll()) {
                if (json.optBoolean("isRoot")) {
                    return Collections.singletonList(json.optString("id"));
                }
            }
            throw new SystemFault("The drive has no root folder");
        }
        for (String parent : parents) {
            JSONObject json = read(parent);
            if (!KIND_FOLDER.equals(json.optString("kind"))
                    || !STATUS_AVAILABLE.equals(json.optString("status"))) {
                throw new InvalidParameter("Parent is no available folder: " + parent);
            }
        }
        return parents;
    }

    /** Two available nodes under one parent may not share a name. */
    private void checkName(String name, List<String> parents, String selfId) throws CloudDriveException {
        if (name == null || name.isEmpty() || name.contains("/")) {
            throw new InvalidParameter("Bad name: " + name);
        }
        for (JSONObject json : readAll()) {
            if (!STATUS_AVAILABLE.equals(json.optString("status")) || json.optString("id").equals(selfId)
                    || !name.equals(json.optString("name"))) {
                continue;
            }
            JSONArray otherParents = json.optJSONArray("parents");
            for (int i = 0; otherParents != null && i < otherParents.length(); i++) {
                if (parents.contains(otherParents.optString(i))) {
                    throw new ConflictError("NAME_ALREADY_EXISTS",
                            "Node with the name " + name + " already exists under parent");
                }
            }
        }
    }

    private void trashChildren(String folderId) throws CloudDriveException {
        for (JSONObject json : readAll()) {
            JSONArray parents = json.optJSONArray("parents");
            boolean child = false;
            for (int i = 0; parents != null && i < parents.length(); i++) {
                child |= folderId.equals(parents.optString(i));
            }
            if (child && STATUS_AVAILABLE.equals(json.optString("status"))) {
                Node node = toNode(json);
                node.setStatus(STATUS_TRASH);
                node.setRecursivelyTrashed(true);
                touch(node);
                save(node);
                if (KIND_FOLDER.equals(node.getKind())) {
                    trashChildren(node.getId());
                }
            }
        }
    }

    private long usedBytes() {
        long used = 0;
        File[] files = contentFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().startsWith("upload-")) {
                    used += file.length();
                }
            }
        }
        return used;
    }

    private ContentProperties describeContent(String name, File file, String md5, long size) {
        ContentProperties content = new ContentProperties();
        content.setMd5(md5);
        content.setSize(size);
        content.setVersion(1L);
        content.setContentDate(formatDate(new Date(file.lastModified())));
        int dot = name.lastIndexOf('.');
        content.setExtension(dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "");
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
        content.setContentType(type != null ? type : "application/octet-stream");
        if (content.getContentType().startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                ImageProperties image = new ImageProperties();
                image.setWidth(options.outWidth);
                image.setHeight(options.outHeight);
                content.setImage(image);
            }
        }
        return content;
    }

    private List<Node> readNodes(String status) throws CloudDriveException {
        List<Node> nodes = new ArrayList<>();
        for (JSONObject json : readAll()) {
            if (status.equals(json.optString("status"))) {
                nodes.add(toNode(json));
            }
        }
        return nodes;
    }

    private List<JSONObject> readAll() throws CloudDriveException {
        List<JSONObject> all = new ArrayList<>();
        File[] files = nodeFolder().listFiles();
        if (files == null) {
            return all;
        }
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                all.add(readFile(file));
            }
        }
        return all;
    }

    private JSONObject read(String id) throws CloudDriveException {
        if (id == null || id.contains("/")) {
            throw new InvalidParameter("Bad node id: " + id);
        }
        File file = new File(nodeFolder(), id + ".json");
        if (!file.exists()) {
            throw new ResourceNotFound("NOT_FOUND", "No node " + id);
        }
        return readFile(file);
    }

    private static JSONObject readFile(File file) throws CloudDriveException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) > 0) {
                off += read;
            }
            return new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new SystemFault("Could not read node " + file.getName() + ": " + e.getMessage());
        }
    }

    /** Writes a node and gives it the next change number, so getChanges finds it. */
    private void save(Node node) throws CloudDriveException {
        Properties account = loadAccount();
        long sequence = Long.parseLong(account.getProperty(KEY_SEQUENCE, "0")) + 1;
        account.setProperty(KEY_SEQUENCE, String.valueOf(sequence));
        account.setProperty(KEY_LAST_CHANGE, formatDate(new Date()));
        try {
            JSONObject json = toJson(node);
            json.put(SEQ_FIELD, sequence);
            try (OutputStream out = new FileOutputStream(new File(nodeFolder(), node.getId() + ".json"))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new SystemFault("Could not write node " + node.getId() + ": " + e.getMessage());
        }
        storeAccount(account);
    }

    private static JSONObject toJson(Node node) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", node.getId());
        json.put("name", node.getName());
        json.put("kind", node.getKind());
        json.put("status", node.getStatus());
        json.putOpt("description", node.getDescription());
        json.putOpt("createdBy", node.getCreatedBy());
        json.put("createdDate", node.getCreatedDate());
        json.put("modifiedDate", node.getModifiedDate());
        json.put("version", node.getVersion());
        json.put("isRoot", Boolean.TRUE.equals(node.isRoot()));
        json.put("isShared", Boolean.TRUE.equals(node.isShared()));
        json.put("exclusivelyTrashed", Boolean.TRUE.equals(node.isExclusivelyTrashed()));
        json.put("recursivelyTrashed", Boolean.TRUE.equals(node.isRecursivelyTrashed()));
        json.put("parents", new JSONArray(node.getParents()));
        if (node.getLabels() != null) {
            json.put("labels", new JSONArray(node.getLabels()));
        }
        if (node.getProperties() != null) {
            JSONObject properties = new JSONObject();
            for (Map.Entry<String, Map<String, String>> entry : node.getProperties().entrySet()) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, String> value : entry.getValue().entrySet()) {
                    values.putOpt(value.getKey(), value.getValue());
                }
                properties.put(entry.getKey(), values);
            }
            json.put("properties", properties);
        }
        ContentProperties content = node.getContentProperties();
        if (content != null) {
            JSONObject c = new JSONObject();
            c.put("md5", content.getMd5());
            c.put("size", content.getSize());
            c.put("version", content.getVersion());
            c.put("contentDate", content.getContentDate());
            c.put("contentType", content.getContentType());
            c.put("extension", content.getExtension());
            if (content.getImage() != null) {
                c.put("width", content.getImage().getWidth());
                c.put("height", content.getImage().getHeight());
            }
            json.put("contentProperties", c);
        }
        return json;
    }

    private static Node toNode(JSONObject json) {
        Node node = new Node();
        node.setId(json.optString("id"));
        node.setName(json.optString("name"));
        node.setKind(json.optString("kind"));
        node.setStatus(json.optString("status"));
        node.setDescription(json.has("description") ? json.optString("description") : null);
        node.setCreatedBy(json.has("createdBy") ? json.optString("createdBy") : null);
        node.setCreatedDate(json.optString("createdDate"));
        node.setModifiedDate(json.optString("modifiedDate"));
        node.setVersion(json.optLong("version"));
        node.setIsRoot(json.optBoolean("isRoot"));
        node.setIsShared(json.optBoolean("isShared"));
        node.setExclusivelyTrashed(json.optBoolean("exclusivelyTrashed"));
        node.setRecursivelyTrashed(json.optBoolean("recursivelyTrashed"));
        node.setParents(toList(json.optJSONArray("parents")));
        node.setLabels(json.has("labels") ? toList(json.optJSONArray("labels")) : null);
        JSONObject properties = json.optJSONObject("properties");
        if (properties != null) {
            Map<String, Map<String, String>> map = new HashMap<>();
            for (Iterator<String> owners = properties.keys(); owners.hasNext();) {
                String owner = owners.next();
                JSONObject values = properties.optJSONObject(owner);
                Map<String, String> valueMap = new HashMap<>();
                for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                    String key = keys.next();
                    valueMap.put(key, values.optString(key));
                }
                map.put(owner, valueMap);
            }
            node.setProperties(map);
        }
        JSONObject c = json.optJSONObject("contentProperties");
        if (c != null) {
            ContentProperties content = new ContentProperties();
            content.setMd5(c.optString("md5"));
            content.setSize(c.optLong("size"));
            content.setVersion(c.optLong("version"));
            content.setContentDate(c.optString("contentDate"));
            content.setContentType(c.optString("contentType"));
            content.setExtension(c.optString("extension"));
            if (c.has("width")) {
                ImageProperties image = new ImageProperties();
                image.setWidth(c.optInt("width"));
                image.setHeight(c.optInt("height"));
                content.setImage(image);
            }
            node.setContentProperties(content);
        }
        return node;
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }
}
