/*
 * Request-response handlers that take the data buffer and return reply bytes.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.ByteBuffer;

public interface RequestResponder extends AdPlayerResponder<byte[], ByteBuffer> { }
