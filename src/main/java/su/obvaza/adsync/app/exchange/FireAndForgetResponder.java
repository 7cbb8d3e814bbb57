/*
 * Fixes AdPlayerResponder to ByteBuffer requests and byte-array replies.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.ByteBuffer;

public interface FireAndForgetResponder extends AdPlayerResponder<byte[], ByteBuffer> {}
