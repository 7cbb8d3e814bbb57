/*
 * Sends incoming RSocket interactions to registered responders by route. Each interaction type has
 * its own map, keyed by the route name in ASCII bytes. acceptor wraps an RSocket whose
 * fire-and-forget, request-response and request-channel handlers read a length-prefixed route from
 * the metadata and pass the data to the matching responder. An unmatched route ends the
 * interaction with an IllegalArgumentException.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.util.DefaultPayload;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import su.obvaza.adsync.app.utils.BytesToHexUtil;

@Slf4j
public class RouterMatcher {

  /**
   * Byte arrays hash by identity, so lookups scan keySet comparing contents, and get(route) works
   * only because route is the stored key object itself.
   */
  private final Map<byte[], RequestResponder> requestResponderMap = new HashMap<>();
  private final Map<byte[], FireAndForgetResponder> fireAndForgetResponderMap = new HashMap<>();
  private final Map<byte[], StreamResponder> streamResponderMap = new HashMap<>();

  public void registrationResponder(RequestResponder responder) {
    requestResponderMap.put(
        responder.getRoute().getBytes(StandardCharsets.US_ASCII),
        responder
    );
  }

  public void registrationResponder(FireAndForgetResponder responder) {
    fireAndForgetResponderMap.put(
        responder.getRoute().getBytes(StandardCharsets.US_ASCII),
        responder
    );
  }

  public void registrationResponder(StreamResponder responder) {
    streamResponderMap.put(
        responder.getRoute().getBytes(StandardCharsets.US_ASCII),
        responder
    );
  }

  public SocketAcceptor acceptor() {
    return SocketAcceptor.with(new RSocket() {

      @Override
      public Mono<Void> fireAndForget(Payload payload) {
        try {
          log.info("Fire-and-forget request");
          // Four bytes are skipped from the current position; the slice starts at the route length
          // byte.
          var metadata = payload.getMetadata().position(payload.getMetadata().position() + 4)
              .slice();
          var data = payload.getData().slice();

          for (byte[] route : fireAndForgetResponderMap.keySet()) {
            // Each candidate gets a fresh slice, because isEqualsRoutes advances the buffer it
            // reads.
            if (isEqualsRoutes(route, metadata.slice())) {
              log.info("Route is {}", BytesToHexUtil.transformBytesToHex(route));

              // The responder runs synchronously, so it is done with the data view before the
              // finally block releases the payload.
              fireAndForgetResponderMap.get(route).process(data);
              return Mono.empty();
            }
          }
          log.error("Unknown route. Request rejected");
          return Mono.error(new IllegalArgumentException("No route"));
        } finally {
          payload.release();
        }
      }

      @Override
      public Mono<Payload> requestResponse(Payload payload) {
        try {
          log.info("Request-response session");
          var metadata = payload.getMetadata().position(payload.getMetadata().position() + 4)
              .slice();
          var data = payload.getData().slice();

          for (byte[] route : requestResponderMap.keySet()) {
            if (isEqualsRoutes(route, metadata.slice())) {
              log.info("Route is {}", BytesToHexUtil.transformBytesToHex(route));

              // process returns the reply bytes before the finally block releases the request
              // payload.
              return Mono.just(DefaultPayload.create(requestResponderMap.get(route).process(data)));
            }
          }
          log.error("Unknown route. Session closed");
          return Mono.error(new IllegalArgumentException("No route"));
        } finally {
          payload.release();
        }
      }

      @Override
      public Flux<Payload> requestChannel(Publisher<Payload> payloads) {
        log.info("Request-channel session");
        // The first payload chooses the responder, which then receives the whole flux, first
        // payload included.
        return Flux.from(payloads).switchOnFirst((signal, payloadFlux) -> {
          var firstPayload = signal.get();

          // Unlike the other handlers, position 4 here is absolute, not relative to the current
          // position.
          var metadata = firstPayload.getMetadata().position(4).slice();

          var routeSize = metadata.get();
          var routeBuffer = new byte[routeSize];
          metadata.get(routeBuffer);
          log.info("Route is {}", BytesToHexUtil.transformBytesToHex(routeBuffer));
          for (byte[] route : streamResponderMap.keySet()) {
            if (Arrays.equals(route, routeBuffer)) {
              return streamResponderMap.get(route).process(payloadFlux);
            }
          }
          log.info("Unknown route. Session closed");
          return Flux.error(new IllegalArgumentException("No route"));
        });
      }
    });
  }

  // The buffer starts with a one-byte route length followed by the route bytes
  private static boolean isEqualsRoutes(byte[] route,  ByteBuffer buffer) {
    // Route "sync.fs.remove" matches only a buffer that starts with byte 14 followed by those 14
    // ASCII bytes; the loop stops at the first differing byte.
    var size = buffer.get();
    if (size != route.length) {
      return false;
    }

    var matched = true;
    for (byte b : route) {
      var one = buffer.get();
      if (one != b) {
        matched = false;
        break;
      }
    }
    return matched;
  }
}
