/*
 * Plain JUnit tests check how ExchangeService maps registration answers to errors, and how
 * ViewUtils validates fields. connect starts a JDK HttpServer on a free localhost port whose
 * registration path answers with the status and body held in the answer array. It builds a fresh
 * HomeDirectory and CryptoContext in a temporary folder, registers as known-id, and always stops
 * the server afterwards.
 */
package su.obvaza.adsync.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import io.jbock.util.Either;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import su.obvaza.ads.player.util.ViewUtils;
import su.obvaza.adsync.app.crypto.BouncyCastleInitializer;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.DeviceType;
import su.obvaza.adsync.app.service.ExchangeService;
import su.obvaza.adsync.app.service.ExchangeService.ConnectionError;

public class RegistrationErrorsTest {

    private final String[] answer = new String[2];

    /** Registers against a server that gives the status and body in answer. */
    private Either<ConnectionError, String> connect(int status, String body) throws Exception {
        answer[0] = String.valueOf(status);
        answer[1] = body;
        // Port 0 picks a free port. The handler reads answer when the request arrives, so the
        // values set just above apply.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ads/api/devices/registration", exchange -> {
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            // A length of 0, as for the empty 503 body, makes HttpServer use chunked encoding
            // rather than announce an empty body.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Loads the BouncyCastle setup before the key storage and crypto context are built on
            // it.
            BouncyCastleInitializer.load();
            HomeDirectory home = new HomeDirectory(Files.createTempDirectory("home"));
            CryptoContext crypto = new CryptoContext(CrossPlatformStorage.open(home.getKeyStorageFile(), "pw"));
            return new ExchangeService(crypto, home)
                    .connect("known-id", "localhost", server.getAddress().getPort(), "screen", DeviceType.ANDROID);
        } finally {
            server.stop(0);
        }
    }

    private ConnectionError error(int status, String body) throws Exception {
        return connect(status, body).getLeft().orElseThrow();
    }

    @Test
    public void registrationAnswersMapToConnectionErrors() throws Exception {
        // A 400 with DEVICE_EXIST counts as success and keeps the id that was sent.
        // LICENCE_INVALID maps to LicenceLimit, while other codes and a bare 503 map to
        // ServerNoAvailable.
        assertEquals("known-id", connect(400, "{\"code\":\"DEVICE_EXIST\",\"message\":\"\"}").getRight().orElseThrow());
        assertTrue(error(400, "{\"code\":\"LICENCE_INVALID\",\"message\":\"\"}") instanceof ConnectionError.LicenceLimit);
        assertTrue(error(400, "{\"code\":\"OTHER\",\"message\":\"\"}") instanceof ConnectionError.ServerNoAvailable);
        assertTrue(error(503, "") instanceof ConnectionError.ServerNoAvailable);
        // An unparseable error body maps to KeyError, and so do 200 answers whose key does not
        // parse or whose fields do not match.
        assertTrue(error(400, "not json") instanceof ConnectionError.KeyError);
        assertTrue(error(200, "{\"key\":\"bm90IGEga2V5\",\"deviceId\":\"d\"}") instanceof ConnectionError.KeyError);
        assertTrue(error(200, "{\"key\":\"\",\"deviceId\":\"d\",\"extra\":1}") instanceof ConnectionError.KeyError);
    }

    @Test
    public void portAndRequiredFieldRules() {
        // Ports are valid from 1 to 65535. Blank input gives the required-field message and
        // non-numeric input the bad-port message, and whitespace alone fails the required-field
        // check.
        assertTrue(ViewUtils.validatePort("1").result());
        assertTrue(ViewUtils.validatePort("65535").result());
        assertFalse(ViewUtils.validatePort("65536").result());
        assertEquals("Поле обязательно для заполнения", ViewUtils.validatePort(" ").error());
        assertEquals("Некорректный порт", ViewUtils.validatePort("-").error());
        assertFalse(ViewUtils.validateRequiredField("\t").result());
        assertTrue(ViewUtils.validateRequiredField("x").result());
    }
}
