/*
 * Opens an RSocket client connection over WebSocket, authenticates it with a challenge-response
 * exchange and redials whenever the live socket closes. connect builds the connector and returns a
 * future fed by handleConnection, which stores the socket, watches for its close and runs
 * authenticate. authenticate asks channel.init for random bytes, turns them into a proof with
 * ProofCalculator and sends the proof on channel.verify. The first byte of the reply sets the
 * state to ACTIVE or REFUSED.
 */
package su.obvaza.adsync.app.exchange;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.core.RSocketConnector;
import io.rsocket.core.Resume;
import io.rsocket.frame.decoder.PayloadDecoder;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.client.WebsocketClientTransport;
import io.rsocket.util.DefaultPayload;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import su.obvaza.adsync.app.crypto.ProofCalculator;

public class CommunicationChannel {

    private static final String INIT_ROUTE = "channel.init";
    private static final String VERIFY_ROUTE = "channel.verify";

    private static final Logger log = LoggerFactory.getLogger(CommunicationChannel.class);

    private static final byte[] NO_PAYLOAD = new byte[0];

    public enum ConnectionState {
        ACTIVE,
        CLOSED,
        REFUSED,
        REJECTED,
        WAITING
    }

    /**
     * Subscription of the latest connect; close disposes it to stop an attempt still in progress.
     */
    private Disposable disposable;

    /**
     * Written on the transport thread and cleared by close, hence volatile; the close watcher
     * compares against it to tell the live socket from a replaced one.
     */
    private volatile RSocket socket;

    private String host;

    private int port;

    /**
     * Read from any thread through getState; it is WAITING while connecting, then becomes ACTIVE,
     * REFUSED, REJECTED or CLOSED.
     */
    private AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.CLOSED);

    private final ProofCalculator proofCalculator;

    private final Payload connectionPayload;

    private final RouterMatcher routerMatcher;

    public CommunicationChannel(String deviceId, ProofCalculator proofCalculator, RouterMatcher routerMatcher) {
        this.proofCalculator = proofCalculator;
        // The UTF-8 bytes of the device id form the setup payload of every connection, reconnects
        // included.
        this.connectionPayload = DefaultPayload.create(deviceId.getBytes(StandardCharsets.UTF_8));
        this.routerMatcher = routerMatcher;
    }

    /**
     * The future completes with true once the proof is accepted, with false if it is refused, or
     * exceptionally on errors; the state is already set when it completes.
     */
    public CompletableFuture<Boolean> connect(String host, int port) {
        log.info("Preparing to connect to the server");
        state.set(ConnectionState.WAITING);
        // Resume keeps a session for 15 minutes and retries up to 10 times with a backoff of 10 to
        // 20 s. Reconnect retries up to Integer.MAX_VALUE times with a backoff of 1 to 10 s, and
        // its filter accepts every error. The acceptor serves requests the server sends, through
        // routerMatcher. Zero-copy decoding leaves received payloads on transport buffers, which
        // is why each one is released after use.
        RSocketConnector connector = RSocketConnector.create()
                .resume(new Resume()
                .sessionDuration(Duration.ofMinutes(15))
                .retry(Retry.backoff(10, Duration.ofSeconds(10))
                        .maxBackoff(Duration.ofSeconds(20))
                        .jitter(0.5d))
                .streamTimeout(Duration.ofSeconds(10)))
                .reconnect(Retry.backoff(Integer.MAX_VALUE, Duration.ofSeconds(1))
                        .maxBackoff(Duration.ofSeconds(10))
                        .jitter(0.5d)
                        .filter(throwable -> {
                            log.debug("Try reconnect");
                            return true;
                        }))
                .acceptor(routerMatcher.acceptor())
                .keepAlive(Duration.ofSeconds(10), Duration.ofSeconds(30))
                .payloadDecoder(PayloadDecoder.ZERO_COPY)
                .setupPayload(connectionPayload)
                .metadataMimeType(WellKnownMimeType.MESSAGE_RSOCKET_COMPOSITE_METADATA.getString())
                .dataMimeType(WellKnownMimeType.APPLICATION_OCTET_STREAM.getString());
        CompletableFuture<Boolean> connectionResult = new CompletableFuture<>();
        Mono<Boolean> connectionInt = connector
                .connect(WebsocketClientTransport.create(host, port))
                .flatMap(this::handleConnection)
                .doOnError(e -> {
                    // Only the message LIMIT_REACHED marks the channel REJECTED; any other failure
                    // leaves it CLOSED.
                    if("LIMIT_REACHED".equals(e.getMessage())) {
                        state.set(ConnectionState.REJECTED);
                    } else {
                        state.set(ConnectionState.CLOSED);
                    }
                    log.warn("Connection aborted: {}", e.getMessage());
                    log.debug("", e);
                });
        this.disposable = connectionInt.subscribe(connectionResult::complete, connectionResult::completeExceptionally);
        this.host = host;
        this.port = port;
        return connectionResult;
    }

    public void close() {
        state.set(ConnectionState.CLOSED);
        if(disposable != null) {
            disposable.dispose();
        }
        // Cleared first, so the socket's close hook sees a closed channel and does not reconnect.
        RSocket closing = socket;
        socket = null;
        if(closing != null) {
            closing.dispose();
        }
    }

    /**
     * Run by the close watcher: it tears everything down, then redials with the saved host and
     * port. The new future is dropped, so the outcome shows only through getState and the logs.
     */
    private void forceDisposeConnection() {
        log.info("Session closed. Reconnecting");
        close();
        connect(host, port);
    }

    private Mono<Boolean> handleConnection(RSocket socket) {
        this.socket = socket;
        // The identity check skips sockets already replaced or cleared by close, so only an
        // unexpected drop of the live socket causes a redial.
        socket.onClose().doOnTerminate(() -> {
            if(this.socket == socket) {
                forceDisposeConnection();
            }
        }).subscribe();
        log.info("Connection detected");
        return authenticate(socket).map(b -> {
            if(Boolean.TRUE.equals(b)) {
                state.set(ConnectionState.ACTIVE);
                log.info("Connection established");
            } else {
                state.set(ConnectionState.REFUSED);
                log.info("Connection refused");
            }
            return b;
        });
    }

    /**
     * Two round trips, the second built from the reply to the first; nothing is sent until the
     * returned Mono is subscribed.
     */
    private Mono<Boolean> authenticate(RSocket socket) {
        log.info("Authorization on the server");
        Payload open = null;
        try {
            open = createPayloadWithRoute(NO_PAYLOAD, routeMetadata(INIT_ROUTE));
            return socket.requestResponse(open)
                    .flatMap(payload -> {
                        try {
                            log.info("Calculate the proof");
                            // The bytes are copied out before the finally block releases the
                            // payload, since a zero-copy buffer cannot be read after release.
                            byte[] serverRandom = new byte[payload.getData().remaining()];
                            payload.getData().get(serverRandom);
                            byte[] proofRandom = proofCalculator.calculate(serverRandom);
                            return socket.requestResponse(createPayloadWithRoute(proofRandom, routeMetadata(VERIFY_ROUTE)))
                                    .map(this::extractAuthResult)
                                    .doOnNext(v -> log.info("Verification completed"));
                        } finally {
                            payload.release();
                        }
                    })
                    .doOnError(e -> log.error("Authorization failed", e));
        } finally {
            if(open != null) {
                open.release();
            }
        }
    }

    private static Payload createPayloadWithRoute(byte[] data, ByteBuf route) {
        return DefaultPayload.create(Unpooled.wrappedBuffer(data), route);
    }

    /**
     * Builds composite metadata holding one routing entry whose only tag is the route, as the
     * composite metadata MIME type set on the connector expects.
     */
    private static ByteBuf routeMetadata(String route) {
        log.info("Wrap route metadata");
        CompositeByteBuf compositeByteBuf = ByteBufAllocator.DEFAULT.compositeBuffer();
        ByteBuf routingMetadata = TaggingMetadataCodec.createTaggingContent(ByteBufAllocator.DEFAULT, List.of(route));
        CompositeMetadataCodec.encodeAndAddMetadata(
                compositeByteBuf,
                ByteBufAllocator.DEFAULT,
                WellKnownMimeType.MESSAGE_RSOCKET_ROUTING.getString(),
                routingMetadata
        );
        return compositeByteBuf;
    }

    /**
     * Checks the byte at absolute index 0: exactly 1 means accepted and anything else means
     * refused. An empty reply throws IndexOutOfBoundsException, which fails the connect future.
     */
    private boolean extractAuthResult(Payload payload) {
        try {
            return payload.getData().get(0) == 1;
        } finally {
            payload.release();
        }
    }

    public ConnectionState getState() {
        return this.state.get();
    }

}
