// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends requests signed with AWS Signature V4 and returns the responses whatever their status.
 */
public final class LiteAwsClient {

  private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

  private final LiteAwsConfig config;

  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  /**
   * @param config The credentials and region.
   */
  public LiteAwsClient(LiteAwsConfig config) {
    this.config = config;
  }

  /**
   * @param service The service.
   * @param path    The path, already URI-encoded.
   * @return The response.
   * @throws IOException If the service cannot be reached.
   */
  public LiteAwsResponse get(AwsService service, String path) throws IOException {
    return get(service, path, Parameters.none());
  }

  /**
   * @param service    The service.
   * @param path       The path, already URI-encoded.
   * @param parameters The query parameters.
   * @return The response.
   * @throws IOException If the service cannot be reached.
   */
  public LiteAwsResponse get(AwsService service, String path, Parameters parameters) throws IOException {
    return fetch(new LiteAwsRequest("GET", service, path, parameters, null));
  }

  /**
   * @param request The request.
   * @return The response.
   * @throws IOException If the service cannot be reached.
   * @throws IllegalStateException If the credentials or the region are missing.
   */
  public LiteAwsResponse fetch(LiteAwsRequest request) throws IOException {
    if (this.config.accessKeyId().isEmpty() || this.config.secretAccessKey().isEmpty()) {
      throw new IllegalStateException("AWS credentials are missing");
    }
    if (this.config.region().isEmpty()) throw new IllegalStateException("AWS region is missing");
    URI base = this.config.endpoint() != null ? this.config.endpoint() : request.service.endpoint();
    String query = request.parameters.toQueryString();
    String baseUrl = base.toString().replaceAll("/+$", "");
    URI uri = URI.create(baseUrl + request.path + (query.isEmpty() ? "" : "?" + query));
    byte[] body = request.payload != null ? request.payload.body : new byte[0];

    // Headers to sign: the caller's, the host, the date and the content type
    String amzDate = ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE);
    Map<String, String> headers = new TreeMap<>(request.headers);
    headers.put("host", uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
    headers.put("x-amz-date", amzDate);
    if (request.payload != null) headers.put("content-type", request.payload.contentType);
    StringBuilder canonicalHeaders = new StringBuilder();
    for (Map.Entry<String, String> h : headers.entrySet()) {
      canonicalHeaders.append(h.getKey()).append(':').append(h.getValue()).append('\n');
    }
    String signedHeaders = String.join(";", headers.keySet());
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    // The path is already encoded once: it is encoded again, as for every service but S3
    String canonicalRequest = request.method + '\n' + Utils.uriEncode(path, false) + '\n' + query + '\n'
        + canonicalHeaders + '\n' + signedHeaders + '\n' + Utils.hex(Utils.sha256(body));

    String date = amzDate.substring(0, 8);
    String service = request.service.signingName();
    String scope = date + '/' + this.config.region() + '/' + service + "/aws4_request";
    String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + '\n' + scope + '\n'
        + Utils.hex(Utils.sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
    byte[] key = ("AWS4" + this.config.secretAccessKey()).getBytes(StandardCharsets.UTF_8);
    key = Utils.hmac(Utils.hmac(Utils.hmac(Utils.hmac(key, date), this.config.region()), service), "aws4_request");
    String signature = Utils.hex(Utils.hmac(key, stringToSign));

    HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(30))
        .method(request.method, request.payload == null
            ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    for (Map.Entry<String, String> h : headers.entrySet()) {
      // The HTTP client writes the host itself
      if (!"host".equals(h.getKey())) builder.header(h.getKey(), h.getValue());
    }
    builder.header("Authorization", "AWS4-HMAC-SHA256 Credential=" + this.config.accessKeyId() + '/' + scope
        + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    try {
      HttpResponse<String> response = this.http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
      return new LiteAwsResponse(response.statusCode(), response.body());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for " + uri.getHost());
    }
  }

}
