/*
 * Registers this device with a server over HTTP and sets up a shared secret. registration builds
 * the endpoint URI, makes a fresh key pair through the CryptoContext, and sends the public key and
 * name as headers on a PUT. Every outcome becomes an Either: a RegistrationError on the left or
 * the device id on the right. On success the server's key is unwrapped and passed with our private
 * key to createSharedSecret, which leaves the secret in the CryptoContext.
 */
package su.obvaza.adsync.app.exchange;

import static io.jbock.util.Either.left;
import static org.apache.hc.core5.http.ContentType.APPLICATION_JSON;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jbock.util.Either;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.exchange.Registrator.RegistrationError.AlreadyExistError;
import su.obvaza.adsync.app.exchange.Registrator.RegistrationError.LicenceRestrict;
import su.obvaza.adsync.app.exchange.Registrator.RegistrationError.SecretExchangeError;
import su.obvaza.adsync.app.exchange.Registrator.RegistrationError.ServerAccessError;
import su.obvaza.adsync.app.service.DeviceType;
import su.obvaza.adsync.app.utils.KeyBase64Util;

@Slf4j
public class Registrator {

  /**
   * Shared by all instances; used only to read response bodies into ConnectedResult or
   * BusinessError.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private final CryptoContext cryptoContext;

  public Registrator(CryptoContext cryptoContext) {
    this.cryptoContext = cryptoContext;
  }

  public Either<RegistrationError, String> registration(String deviceId,
      String serverAddress, int port, String contextPath, String name, DeviceType type) {
    var connectedUri = "http://" + serverAddress + ":" + port + contextPath + "/devices/registration";
    log.info("Register on the server using endpoint {}", connectedUri);
    // A new pair is made on every call; the response handler below captures its private half.
    var ourKeyPair = this.cryptoContext.generateKeyPair();
    var ourKey = KeyBase64Util.wrapKey(ourKeyPair.getPublic());

    URI uri;
    try {
      var uriBuilder = new URIBuilder(connectedUri);
      // With id "abc" the query becomes ?id=abc&type=NAME; a null id sends only the type.
      if (deviceId != null) {
        uriBuilder.addParameter("id", deviceId);
      }
      uriBuilder.addParameter("type", type.name());
      uri = uriBuilder.build();
    } catch (URISyntaxException exception) {
      log.error("URI invalid", exception);
      return left(new ServerAccessError());
    }

    var httpPut = new HttpPut(uri);
    httpPut.addHeader("X-KEY", ourKey);
    httpPut.addHeader("X-NAME", name);
    httpPut.addHeader("Accept", APPLICATION_JSON.getMimeType());

    // All four limits are five seconds: connecting, socket reads, waiting for a pooled connection,
    // and waiting for the response.
    var connectionConfig = ConnectionConfig.custom()
        .setConnectTimeout(Timeout.ofSeconds(5))
        .setSocketTimeout(Timeout.ofSeconds(5)).build();

    var connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
        .setDefaultConnectionConfig(connectionConfig).build();

    var requestConfig = RequestConfig.custom()
        .setConnectionRequestTimeout(Timeout.ofSeconds(5))
        .setResponseTimeout(Timeout.ofSeconds(5))
        .build();

    // A new client and pool are built per call and closed when the block ends, after the response
    // handler has run.
    try (CloseableHttpClient client = HttpClients.custom()
        .setConnectionManager(connectionManager)
        .setDefaultRequestConfig(requestConfig)
        .build()) {
      return client.execute(httpPut, response -> {
        if (response.getCode() != 200) {
          if (response.getCode() == 400) {
            // If a 400 body cannot be parsed as a BusinessError, the JacksonException reaches the
            // outer catch and yields SecretExchangeError.
            String errorCode = objectMapper
                .readValue(EntityUtils.toString(response.getEntity()), BusinessError.class)
                .getCode();
            return switch (errorCode) {
              case "DEVICE_EXIST" -> Either.left(new AlreadyExistError());
              case "LICENCE_INVALID", "LIMIT_REACHED" -> Either.left(new LicenceRestrict());
              default -> Either.left(new ServerAccessError());
            };
          }
          return left(new ServerAccessError());
        }

        var connectedResult = objectMapper
            .readValue(EntityUtils.toString(response.getEntity()), ConnectedResult.class);

        log.info("Registration completed successfully. Generate the access key");
        // A key that fails to decode is printed and becomes SecretExchangeError; only a decoded
        // key leads to the shared secret and the returned device id.
        return KeyBase64Util.unwrapKey(connectedResult.getKey())
            .map(key -> {
              cryptoContext.createSharedSecret(ourKeyPair.getPrivate(), key);
              log.info("The access key has been generated, completing the registration process.");

              return connectedResult.getDeviceId();
            })
            .mapLeft(err -> {
              System.err.println(err);
              return new SecretExchangeError();
            });
      });
    } catch (JacksonException exception) {
      System.err.println(
          "Unexpected response body. Check the server version. The body is hidden because it may contain access keys."
              + exception.getMessage());
      return left(new SecretExchangeError());
    } catch (IOException exception) {
      System.err.println(
          "An error occurred while accessing the server. Check its availability and ensure that it supports external device connections."
              + exception.getMessage());
      return left(new ServerAccessError());
    }
  }

  /**
   * Marker types for the left side of registration's result; they carry no data and differ only by
   * class.
   */
  public interface RegistrationError {

    @AllArgsConstructor
    class ServerAccessError implements RegistrationError {

    }

    @AllArgsConstructor
    class AlreadyExistError implements RegistrationError {

    }

    @AllArgsConstructor
    class SecretExchangeError implements RegistrationError {

    }

    @AllArgsConstructor
    class LicenceRestrict implements RegistrationError {

    }
  }

  /**
   * key must be in the form KeyBase64Util.unwrapKey accepts; deviceId is what registration
   * returns.
   */
  @Data
  public static class ConnectedResult {

    private String key;
    private String deviceId;
  }

  @Data
  public static class BusinessError {

    private String code;
    private String message;
  }
}
