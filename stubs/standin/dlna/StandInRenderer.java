/*
 * Test UPnP renderer: the constructor binds the AVTransport service to the public transport
 * object, starts jUPnP with JdkStreamServer for HTTP, then registers the device, so commands a
 * control point sends change transport's fields, which callers read back through its getters.
 */
package standin.dlna;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Stand-in DLNA renderer, not part of the product (no real TV is had here): a UPnP
 * MediaRenderer:1 with one AVTransport:1 service that keeps the URI, metadata, transport state and
 * seek position it is given and reports a fixed track duration. jUPnP announces and serves it on
 * the addresses it is told to use (system properties org.jupnp.network.useInterfaces=lo and
 * org.jupnp.network.useAddresses=127.0.0.1 keep it on this machine).
 * It serves HTTP with the JDK's server, as jUPnP's Jetty server is one per JVM and is taken by the
 * app's own UPnP service when both run in one test.
 * Alone: java -cp ... standin.dlna.StandInRenderer "Living room"
 */
public class StandInRenderer {
    private final UpnpService upnpService;
    public final AVTransport transport = new AVTransport();

    public StandInRenderer(String name) throws ValidationException {
        LocalService<AVTransport> service = new AnnotationLocalServiceBinder().read(AVTransport.class);
        service.setManager(new DefaultServiceManager<AVTransport>(service, AVTransport.class) {
            @Override
            protected AVTransport createServiceInstance() {
                return transport;
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes()))),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails(name), service);
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new JdkStreamServer();
            }
        });
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
    }

    public void shutdown() {
        upnpService.shutdown();
    }

    public static void main(String[] args) throws Exception {
        new StandInRenderer(args.length > 0 ? args[0] : "Stand-in renderer");
    }

    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString(), e);
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        @Override
                        public boolean isOpen() {
                            return true;
                        }

                        @Override
                        public InetAddress getRemoteAddress() {
                            return exchange.getRemoteAddress().getAddress();
                        }

                        @Override
                        public InetAddress getLocalAddress() {
                            return exchange.getLocalAddress().getAddress();
                        }
                    };
                }
            }.run());
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return () -> 0;
        }

        @Override
        public void run() {
            server.start();
        }

        @Override
        public void stop() {
            server.stop(0);
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType("AVTransport"))
    public static class AVTransport {
        @UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false)
        private UnsignedIntegerFourBytes instanceId;
        @UpnpStateVariable(name = "AVTransportURI", sendEvents = false)
        private volatile String uri = "";
        @UpnpStateVariable(name = "AVTransportURIMetaData", sendEvents = false)
        private volatile String metaData = "";
        @UpnpStateVariable(name = "TransportState", sendEvents = false)
        private volatile String state = "NO_MEDIA_PRESENT";
        @UpnpStateVariable(name = "TransportStatus", sendEvents = false)
        private String status = "OK";
        @UpnpStateVariable(name = "TransportPlaySpeed", sendEvents = false)
        private String speed = "1";
        @UpnpStateVariable(name = "A_ARG_TYPE_SeekMode", sendEvents = false)
        private String seekMode = "REL_TIME";
        @UpnpStateVariable(name = "A_ARG_TYPE_SeekTarget", sendEvents = false)
        private String seekTarget = "";
        @UpnpStateVariable(name = "CurrentTrackDuration", sendEvents = false)
        private String duration = "00:03:00";
        @UpnpStateVariable(name = "RelativeTimePosition", sendEvents = false)
        private volatile String relTime = "00:00:00";

        public String getUri() {
            return uri;
        }

        public String getMetaData() {
            return metaData;
        }

        public String getState() {
            return state;
        }

        public String getRelTime() {
            return relTime;
        }

        @UpnpAction
        public void setAVTransportURI(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                                      @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") String uri,
                                      @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") String metaData) {
            this.uri = uri;
            this.metaData = metaData;
            relTime = "00:00:00";
            state = "STOPPED";
        }

        @UpnpAction
        public void play(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Speed", stateVariable = "TransportPlaySpeed") String speed) {
            // Speed is ignored and the position never advances: relTime stays where
            // setAVTransportURI or seek left it, whereas a real AVTransport renderer moves RelTime
            // forward while PLAYING.
            state = "PLAYING";
        }

        @UpnpAction
        public void pause(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) {
            state = "PAUSED_PLAYBACK";
        }

        @UpnpAction
        public void stop(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) {
            state = "STOPPED";
        }

        @UpnpAction
        public void seek(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Unit", stateVariable = "A_ARG_TYPE_SeekMode") String unit,
                         @UpnpInputArgument(name = "Target", stateVariable = "A_ARG_TYPE_SeekTarget") String target) {
            // Unit is ignored and Target is stored unchecked, so a seek in any unit sets RelTime
            // to that text as given.
            relTime = target;
        }

        @UpnpAction(out = {
                @UpnpOutputArgument(name = "CurrentTransportState", stateVariable = "TransportState", getterName = "getState"),
                @UpnpOutputArgument(name = "CurrentTransportStatus", stateVariable = "TransportStatus", getterName = "getStatus"),
                @UpnpOutputArgument(name = "CurrentSpeed", stateVariable = "TransportPlaySpeed", getterName = "getSpeed")})
        public void getTransportInfo(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) {
        }

        @UpnpAction(out = {
                @UpnpOutputArgument(name = "TrackDuration", stateVariable = "CurrentTrackDuration", getterName = "getDuration"),
                @UpnpOutputArgument(name = "TrackURI", stateVariable = "AVTransportURI", getterName = "getUri"),
                @UpnpOutputArgument(name = "RelTime", stateVariable = "RelativeTimePosition", getterName = "getRelTime")})
        public void getPositionInfo(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) {
        }

        public String getStatus() {
            return status;
        }

        public String getSpeed() {
            return speed;
        }

        public String getDuration() {
            return duration;
        }
    }
}
