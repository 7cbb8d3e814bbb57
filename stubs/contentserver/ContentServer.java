/*
 * STAND-IN for the content server. The real server registers players and pushes content to them;
 * it is not part of this project and can't be had here, so this small replacement lets the
 * player's own code run for real against it: HTTP registration with an ECDH key exchange, the
 * RSocket-over-WebSocket sync channel with its proof check, and a push of one content folder to
 * every verified device. It is written from the player's callers (Registrator,
 * CommunicationChannel, RouterMatcher and the responders), not from the real server.
 *
 * Start: ContentServer <contentDir> <restPort> <syncPort> <deviceLimit> <devicesFile>
 * Type "sync" on standard input to push the folder again to the verified devices.
 */
package contentserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.core.RSocketServer;
import io.rsocket.core.Resume;
import io.rsocket.exceptions.ApplicationErrorException;
import io.rsocket.exceptions.RejectedSetupException;
import io.rsocket.metadata.CompositeMetadata;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.RoutingMetadata;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.WebsocketServerTransport;
import io.rsocket.util.DefaultPayload;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jpountz.xxhash.XXHashFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class ContentServer implements AutoCloseable {

    private static final int BLOCK_SIZE = 10 * 1024;
    private static final String ROUTING = WellKnownMimeType.MESSAGE_RSOCKET_ROUTING.getString();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final XXHashFactory XXHASH = XXHashFactory.fastestInstance();

    record Device(String id, String name, byte[] secret) {
    }

    private final Path contentDir;
    private final int deviceLimit;
    private final Path devicesFile;
    /** Devices in registration order; a device's place here is checked against the limit. */
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, RSocket> verified = new ConcurrentHashMap<>();
    private final Object syncLock = new Object();
    private final HttpServer http;
    private final CloseableChannel sync;

    public ContentServer(Path contentDir, int restPort, int syncPort, int deviceLimit, Path devicesFile) throws IOException {
        Security.addProvider(new BouncyCastleProvider());
        this.contentDir = contentDir;
        this.deviceLimit = deviceLimit;
        this.devicesFile = devicesFile;
        if (Files.exists(devicesFile)) {
            for (String line : Files.readAllLines(devicesFile)) {
                String[] parts = line.split("\t", 3);
                devices.add(new Device(parts[0], parts[2], Base64.getDecoder().decode(parts[1])));
            }
        }
        http = HttpServer.create(new InetSocketAddress(restPort), 0);
        http.createContext("/ads/api/devices/registration", this::register);
        http.start();
        sync = RSocketServer.create((setup, peer) -> accept(setup.getDataUtf8(), peer))
                .resume(new Resume())
                .bind(WebsocketServerTransport.create(syncPort))
                .block();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: ContentServer <contentDir> <restPort> <syncPort> <deviceLimit> <devicesFile>");
            System.exit(2);
        }
        ContentServer server = new ContentServer(Paths.get(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), Paths.get(args[4]));
        System.out.println("Content server stand-in: REST " + args[1] + ", sync " + args[2] + ", content " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if ("sync".equals(line.trim())) {
                server.syncAll();
            }
        }
        server.sync.onClose().block();
    }

    /** Pushes the content folder again to every verified device. */
    public void syncAll() {
        verified.forEach(this::sync);
    }

    @Override
    public void close() {
        http.stop(0);
        sync.dispose();
    }

    // Registration over HTTP

    private synchronized void register(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String name = exchange.getRequestHeaders().getFirst("X-NAME");
            String knownId = query.get("id");
            if (!"PUT".equals(exchange.getRequestMethod()) || query.get("type") == null) {
                reply(exchange, 404, Map.of("code", "NOT_FOUND", "message", "no such endpoint"));
                return;
            }
            if (knownId != null && devices.stream().anyMatch(d -> d.id().equals(knownId))) {
                reply(exchange, 400, Map.of("code", "DEVICE_EXIST", "message", "device " + knownId + " is registered"));
                return;
            }
            if (devices.size() >= deviceLimit) {
                reply(exchange, 400, Map.of("code", "LIMIT_REACHED", "message", "device limit " + deviceLimit + " reached"));
                return;
            }
            PublicKey deviceKey;
            try {
                deviceKey = KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(
                        Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-KEY"))));
            } catch (Exception e) {
                reply(exchange, 400, Map.of("code", "BAD_KEY", "message", "X-KEY is not an EC public key"));
                return;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(256);
            KeyPair ours = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
            agreement.init(ours.getPrivate());
            agreement.doPhase(deviceKey, true);
            Device device = new Device(UUID.randomUUID().toString(), name == null ? "" : name, agreement.generateSecret());
            devices.add(device);
            Files.write(devicesFile, devices.stream()
                    .map(d -> d.id() + "\t" + Base64.getEncoder().encodeToString(d.secret()) + "\t" + d.name())
                    .collect(Collectors.toList()));
            System.out.println("Registered device " + device.id() + " (" + device.name() + ")");
            Map<String, String> body = new LinkedHashMap<>();
            body.put("key", Base64.getEncoder().encodeToString(ours.getPublic().getEncoded()));
            body.put("deviceId", device.id());
            reply(exchange, 200, body);
        } catch (Exception e) {
            reply(exchange, 500, Map.of("code", "INTERNAL", "message", String.valueOf(e.getMessage())));
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The sync channel

    private synchronized Mono<RSocket> accept(String deviceId, RSocket peer) {
        int place = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).id().equals(deviceId)) {
                place = i;
            }
        }
        if (place < 0) {
            System.out.println("Rejected unknown device " + deviceId);
            return Mono.error(new RejectedSetupException("UNKNOWN_DEVICE"));
        }
        if (place >= deviceLimit) {
            // The player asks for resumption, and rsocket-java's resuming client turns a rejected
            // setup into a failed resume, losing its message. So the setup is taken and the first
            // request is refused with LIMIT_REACHED, which is the message the player looks for.
            System.out.println("Rejected device " + deviceId + ": past the device limit");
            return Mono.just(new RSocket() {
                @Override
                public Mono<Payload> requestResponse(Payload payload) {
                    payload.release();
                    return Mono.error(new ApplicationErrorException("LIMIT_REACHED"));
                }
            });
        }
        Device device = devices.get(place);
        byte[][] challenge = new byte[1][];
        return Mono.just(new RSocket() {
            @Override
            public Mono<Payload> requestResponse(Payload payload) {
                try {
                    String route = route(payload);
                    if ("channel.init".equals(route)) {
                        challenge[0] = new byte[32];
                        new SecureRandom().nextBytes(challenge[0]);
                        return Mono.just(DefaultPayload.create(challenge[0]));
                    }
                    if ("channel.verify".equals(route)) {
                        boolean ok = challenge[0] != null && Arrays.equals(proof(device.secret(), challenge[0]), bytes(payload.getData()));
                        System.out.println((ok ? "Verified device " : "Refused proof of device ") + deviceId);
                        if (ok) {
                            verified.put(deviceId, peer);
                            Schedulers.boundedElastic().schedule(() -> sync(deviceId, peer));
                        }
                        return Mono.just(DefaultPayload.create(new byte[]{(byte) (ok ? 1 : 0)}));
                    }
                    return Mono.error(new IllegalArgumentException("No route " + route));
                } finally {
                    payload.release();
                }
            }
        });
    }

    private static byte[] proof(byte[] secret, byte[] random) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, new byte[12]));
            return cipher.doFinal(random);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Pushing the content folder

    /** Makes the device's syncDir match the content folder, then sends TF to end the sync. */
    private void sync(String deviceId, RSocket peer) {
        synchronized (syncLock) {
            syncLocked(deviceId, peer);
        }
    }

    private void syncLocked(String deviceId, RSocket peer) {
        try {
            Map<String, String> theirs = new TreeMap<>();
            ByteBuffer table = ByteBuffer.wrap(call(peer, "sync.hashtable", new byte[0]));
            while (table.hasRemaining()) {
                theirs.put(string(table), string(table));
            }
            Map<String, String> ours = contentHashes();
            int sent = 0;
            for (Map.Entry<String, String> file : ours.entrySet()) {
                String hash = theirs.get(file.getKey());
                if (file.getValue().equals(hash)) {
                    continue;
                }
                byte[] content = Files.readAllBytes(contentDir.resolve(file.getKey()));
                List<Long> offsets = new ArrayList<>();
                Map<Long, String> theirBlocks = hash == null ? Map.of() : blockHashes(call(peer, "sync.upload.meta", file.getKey().getBytes(StandardCharsets.UTF_8)));
                for (long offset = 0; offset < content.length; offset += BLOCK_SIZE) {
                    if (!blockHash(content, offset).equals(theirBlocks.get(offset))) {
                        offsets.add(offset);
                    }
                }
                upload(peer, file.getKey(), content, offsets);
                sent++;
            }
            ByteArrayOutputStream removal = new ByteArrayOutputStream();
            int removed = 0;
            for (String path : theirs.keySet()) {
                if (!ours.containsKey(path) && !"TF".equals(path)) {
                    byte[] name = path.getBytes(StandardCharsets.UTF_8);
                    removal.write(name.length >> 8);
                    removal.write(name.length);
                    removal.write(name);
                    removed++;
                }
            }
            if (removed > 0) {
                peer.fireAndForget(DefaultPayload.create(Unpooled.wrappedBuffer(removal.toByteArray()), routeMetadata("sync.fs.remove"))).block();
            }
            Properties transaction = new Properties();
            transaction.putAll(ours);
            ByteArrayOutputStream tf = new ByteArrayOutputStream();
            transaction.store(tf, null);
            byte[] tfBytes = tf.toByteArray();
            List<Long> all = new ArrayList<>();
            for (long offset = 0; offset < tfBytes.length; offset += BLOCK_SIZE) {
                all.add(offset);
            }
            upload(peer, "TF", tfBytes, all);
            System.out.println("Synced device " + deviceId + ": " + sent + " sent, " + removed + " removed");
        } catch (Exception e) {
            System.out.println("Sync of device " + deviceId + " failed: " + e);
        }
    }

    /** One request channel: the first payload names the file and its size, each carries [offset][bytes]. */
    private static void upload(RSocket peer, String name, byte[] content, List<Long> offsets) {
        List<Long> chunks = offsets.isEmpty() ? List.of((long) content.length) : offsets;
        List<Payload> payloads = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            long offset = chunks.get(i);
            int length = (int) Math.max(0, Math.min(BLOCK_SIZE, content.length - offset));
            ByteBuf data = Unpooled.buffer(8 + length).writeLong(offset).writeBytes(content, (int) offset, length);
            if (i == 0) {
                CompositeByteBuf metadata = (CompositeByteBuf) routeMetadata("sync.upload.file");
                CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, "sync/filename",
                        Unpooled.wrappedBuffer(name.getBytes(StandardCharsets.UTF_8)));
                CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, "sync/filesize",
                        Unpooled.wrappedBuffer(String.valueOf(content.length).getBytes(StandardCharsets.US_ASCII)));
                payloads.add(DefaultPayload.create(data, metadata));
            } else {
                payloads.add(DefaultPayload.create(data, Unpooled.EMPTY_BUFFER));
            }
        }
        peer.requestChannel(Flux.fromIterable(payloads)).doOnNext(Payload::release).blockLast();
    }

    private Map<String, String> contentHashes() throws IOException {
        try (Stream<Path> files = Files.walk(contentDir)) {
            Map<String, String> hashes = new TreeMap<>();
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                byte[] content = Files.readAllBytes(file);
                hashes.put(contentDir.relativize(file).toString().replace('\\', '/'),
                        String.format("%016x", XXHASH.hash64().hash(content, 0, content.length, 0)));
            }
            return hashes;
        }
    }

    private static String blockHash(byte[] content, long offset) {
        int length = (int) Math.min(BLOCK_SIZE, content.length - offset);
        return Long.toHexString(XXHASH.hash64().hash(content, (int) offset, length, 0));
    }

    /** [2-byte length][name], then per block [8-byte offset][2-byte length][hash]. */
    private static Map<Long, String> blockHashes(byte[] meta) {
        ByteBuffer buffer = ByteBuffer.wrap(meta);
        string(buffer);
        Map<Long, String> blocks = new HashMap<>();
        while (buffer.hasRemaining()) {
            long offset = buffer.getLong();
            blocks.put(offset, string(buffer));
        }
        return blocks;
    }

    private static byte[] call(RSocket peer, String route, byte[] data) {
        Payload answer = peer.requestResponse(DefaultPayload.create(Unpooled.wrappedBuffer(data), routeMetadata(route))).block();
        try {
            return bytes(answer.getData());
        } finally {
            answer.release();
        }
    }

    private static ByteBuf routeMetadata(String route) {
        CompositeByteBuf metadata = ByteBufAllocator.DEFAULT.compositeBuffer();
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, ByteBufAllocator.DEFAULT, WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
                TaggingMetadataCodec.createTaggingContent(ByteBufAllocator.DEFAULT, List.of(route)));
        return metadata;
    }

    private static String route(Payload payload) {
        for (CompositeMetadata.Entry entry : new CompositeMetadata(payload.metadata(), false)) {
            if (ROUTING.equals(entry.getMimeType())) {
                return new RoutingMetadata(entry.getContent()).iterator().next();
            }
        }
        return null;
    }

    private static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
