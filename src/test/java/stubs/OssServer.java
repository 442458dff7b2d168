// Stand-in for the OSS service and its STS auth server: multipart uploads kept in memory.
package stubs;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * `dispatch` routes by query parameters in a fixed order: `/sts`, then no `uploadId` (initiate),
 * then `partNumber` (upload part), then GET (list parts), and anything else counts as complete.
 */
public class OssServer extends Dispatcher {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /**
     * Maps each upload id to its parts by number; the skip-list map keeps part numbers ascending,
     * so assembly and listing follow part order even when parts arrive out of order.
     */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String id = url.queryParameter("uploadId");
        String number = url.queryParameter("partNumber");
        if (url.encodedPath().equals("/sts")) {
            // Returns random credentials; the expiry is truncated to whole seconds and set 3600
            // seconds ahead, rendered by `Instant.toString` in ISO-8601 form.
            return new MockResponse().setBody("{\"StatusCode\":200,\"AccessKeyId\":\"" + UUID.randomUUID()
                    + "\",\"AccessKeySecret\":\"" + UUID.randomUUID() + "\",\"SecurityToken\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":\"" + Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + 3600) + "\"}");
        }
        // Any request without `uploadId` starts a new upload with an empty part map.
        if (id == null) {
            id = UUID.randomUUID().toString();
            uploads.put(id, new ConcurrentSkipListMap<>());
            return xml("<InitiateMultipartUploadResult><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        Map<Integer, byte[]> parts = uploads.get(id);
        if (number != null) {
            byte[] part = request.getBody().readByteArray();
            // Re-sending a part number replaces the earlier bytes for that number.
            parts.put(Integer.valueOf(number), part);
            return new MockResponse().setHeader("ETag", etag(part));
        }
        if (request.getMethod().equals("GET")) {
            StringBuilder list = new StringBuilder("<ListPartsResult>");
            parts.forEach((n, part) -> list.append("<Part><PartNumber>" + n + "</PartNumber><ETag>" + etag(part)
                    + "</ETag><Size>" + part.length + "</Size></Part>"));
            return xml(list + "</ListPartsResult>");
        }
        // Completion concatenates the stored parts in ascending number order and ignores the
        // request body's part list; the upload's entry stays in `uploads`.
        Buffer object = new Buffer();
        parts.values().forEach(object::write);
        objects.put(url.encodedPath(), object.readByteArray());
        return xml("<CompleteMultipartUploadResult/>");
    }

    /**
     * Hex MD5 of the part bytes, so the upload-part and list-parts replies give the same ETag for
     * the same part.
     */
    private static String etag(byte[] part) {
        return ByteString.of(part).md5().hex();
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/xml").setBody(body);
    }
}
