package reactor.netty.tcp;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.resolver.AddressResolverGroup;

import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import reactor.netty.ChannelPipelineConfigurer;
import reactor.netty.ConnectionObserver;
import reactor.netty.channel.ChannelMetricsRecorder;
import reactor.netty.channel.ChannelOperations;
import reactor.netty.channel.MicrometerChannelMetricsRecorder;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.resources.LoopResources;
import reactor.netty.transport.ClientTransportConfig;
import reactor.netty.transport.logging.AdvancedByteBufFormat;
import reactor.util.annotation.Nullable;

/**
 * The immutable transport configuration for client
 */
public final class TcpClientConfig extends ClientTransportConfig<TcpClientConfig> {

	/**
	 * Return a {@link ChannelOperations.OnSetup} to add on each
	 * {@link Channel} connected or accepted
	 *
	 * @return a {@link ChannelOperations.OnSetup} to add on each
	 * {@link Channel} connected or accepted
	 */
	@Override
	public ChannelOperations.OnSetup channelOperationsProvider() {
		// Every connected channel gets a plain ChannelOperations; the third lambda argument (the
		// message) is ignored.
		return DEFAULT_OPS;
	}

	/**
	 * Return true if that {@link TcpClient} secured via SSL
	 * transport
	 *
	 * @return true if that {@link TcpClient} secured via SSL transport
	 */
	public final boolean isSecure() {
		// A config counts as secure exactly when an SslProvider is set, so there is no separate
		// flag to keep in step.
		return sslProvider != null;
	}

	/**
	 * Return the current {@link SslProvider} if that {@link TcpClient} secured via SSL
	 * transport or null
	 *
	 * @return the current {@link SslProvider} if that {@link TcpClient} secured via SSL
	 * transport or null
	 */
	@Nullable
	public SslProvider sslProvider() {
		return sslProvider;
	}


	// Protected/Package private write API

	SslProvider         sslProvider;

	TcpClientConfig(
			ConnectionProvider connectionProvider,
			Map<ChannelOption<?>, ?> options,
			Supplier<? extends SocketAddress> remoteAddress) {
		super(connectionProvider, options, remoteAddress);
	}

	/**
	 * Copy constructor for deriving a new immutable config. The SslProvider is carried over so
	 * that a derived config stays secure.
	 */
	TcpClientConfig(TcpClientConfig parent) {
		super(parent);
		this.sslProvider = parent.sslProvider;
	}

	@Override
	protected AddressResolverGroup<?> defaultAddressResolverGroup() {
		// The default resolver comes from the shared TcpResources, as the default loop resources
		// do below.
		return TcpResources.get().getOrCreateDefaultResolver();
	}

	@Override
	protected LoggingHandler defaultLoggingHandler() {
		return LOGGING_HANDLER;
	}

	@Override
	protected LoopResources defaultLoopResources() {
		return TcpResources.get();
	}

	@Override
	protected ChannelMetricsRecorder defaultMetricsRecorder() {
		return MicrometerTcpClientMetricsRecorder.INSTANCE;
	}

	@Override
	protected ChannelPipelineConfigurer defaultOnChannelInit() {
		// The SSL initializer is chained after the parent's default configurer, so it runs after
		// that setup. With no SslProvider, the parent configurer is returned unchanged.
		ChannelPipelineConfigurer current = super.defaultOnChannelInit();

		if (sslProvider != null) {
			return current.then(new TcpClientChannelInitializer(sslProvider));
		}
		else {
			return current;
		}
	}

	@Override
	public int channelHash() {
		// The SslProvider is folded into the channel hash, so configs that differ only in SSL hash
		// differently. A null provider contributes 0 through Objects.hashCode.
		return super.channelHash() * 31 + Objects.hashCode(sslProvider);
	}

	static final class MicrometerTcpClientMetricsRecorder extends MicrometerChannelMetricsRecorder {

		static final MicrometerTcpClientMetricsRecorder INSTANCE =
				new MicrometerTcpClientMetricsRecorder();

		MicrometerTcpClientMetricsRecorder() {
			super("reactor.netty.tcp.client", "tcp");
		}
	}

	static final class TcpClientChannelInitializer implements ChannelPipelineConfigurer {

		final SslProvider sslProvider;

		TcpClientChannelInitializer(SslProvider sslProvider) {
			this.sslProvider = sslProvider;
		}

		@Override
		public void onChannelInit(ConnectionObserver connectionObserver, Channel channel, @Nullable SocketAddress remoteAddress) {
			sslProvider.addSslHandler(channel, remoteAddress, SSL_DEBUG);
		}
	}

	static final ChannelOperations.OnSetup DEFAULT_OPS = (c, l, msg) -> new ChannelOperations<>(c, l);

	/**
	 * Hex-dump logging at DEBUG level, decoding text with the platform default charset.
	 */
	static final LoggingHandler LOGGING_HANDLER = AdvancedByteBufFormat.HEX_DUMP.toLoggingHandler(TcpClient.class.getName(),
			LogLevel.DEBUG,
			Charset.defaultCharset());

	/**
	 * Read once at class initialization, so setting the property later has no effect. Any value
	 * other than "true" (ignoring case) gives false.
	 */
	static final boolean SSL_DEBUG = Boolean.parseBoolean(System.getProperty("reactor.netty.tcp.ssl.client.debug", "false"));
}
