/*
 * Request-channel handlers that map an incoming payload flux to a reply flux.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;

import reactor.core.publisher.Flux;

public interface StreamResponder extends AdPlayerResponder<Flux<Payload>, Flux<Payload>> {

}
