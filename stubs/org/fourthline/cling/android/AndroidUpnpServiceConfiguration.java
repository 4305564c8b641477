package org.fourthline.cling.android;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * Stand-in for Cling's AndroidUpnpServiceConfiguration (Cling is not on Maven Central): jUPnP's
 * default configuration (Jetty transport) without its check against the Android runtime. An
 * interface or address named in the jUPnP properties org.jupnp.network.useInterfaces and
 * org.jupnp.network.useAddresses is used even when it is the loopback, so a renderer on 127.0.0.1
 * can be found.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface networkInterface) throws Exception {
                return useInterfaces.contains(networkInterface.getName()) && networkInterface.isUp()
                        || super.isUsableNetworkInterface(networkInterface);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
                return useAddresses.contains(address.getHostAddress()) || super.isUsableAddress(networkInterface, address);
            }
        };
    }
}
