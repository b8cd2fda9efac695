/*
 * Holds one device's answer to an AIDP discover: its model, MAC and IPv4 settings, hostname,
 * network prefix length and supported address modes. The modes form a bit set that the four
 * is...Supported methods test one flag at a time. The full constructor also bumps a static counter
 * when ThreadAsmpSession reports live instances.
 */
package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

/**
 * Holds the discover info of a device
 * 
 */
public class AidpDiscoverInfo
{
    /**
     * model has no setter, but the other fields are package-private, so code in the same package
     * can change them directly.
     */
    private int model;
    MacAddress macAddress;
    IpAddress ipAddress;
    IpAddress subnetMask;
    IpAddress gateway;
    String hostname = "";
    /**
     * These defaults, together with the empty hostname, stay in effect only when the five-argument
     * constructor is used.
     */
    int supportedModes = MODE_STATIC_IPV4;
    int networkPrefixLength = 64;
    
    /**
     * These are bit flags that can be OR-ed together, for example 0x5 meaning static IPv4 plus
     * static IPv6.
     */
    static public final int MODE_STATIC_IPV4 = 0x1;
    static public final int MODE_DYNAMIC_IPV4 = 0x2;
    static public final int MODE_STATIC_IPV6 = 0x4;
    static public final int MODE_DYNAMIC_IPV6 = 0x8;
    
    
    /**
     * Constructor
     * 
     */
    public AidpDiscoverInfo(int model, MacAddress macAddress, IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway)
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
    }

    /**
     * Constructor
     * 
     */
    public AidpDiscoverInfo(int model, MacAddress macAddress, IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway, String hostname, int networkPrefixLength, int supportedModes)
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
        
        this.hostname = hostname;
        this.supportedModes = supportedModes;
        this.networkPrefixLength = networkPrefixLength;
        
        // creationCount rises only while ThreadAsmpSession.instanceCount is non-zero; otherwise
        // building an object leaves it unchanged.
        if (ThreadAsmpSession.instanceCount != 0)
            creationCount++;
    }
    
    public int getModel(){
        return(this.model);
    }
    
    /**
     * Returns the MAC address
     * @return the MacAddress object.
     */
    public MacAddress getMacAddress(){
        return(this.macAddress);
    }
    
    /**
     * Returns the IP address
     * @return the IpAddress object.
     */
    public IpAddress getIpAddress(){
        return(this.ipAddress);
    }
    
    /**
     * Returns the subnet mask
     * @return the IpAddress object.
     */
    public IpAddress getSubnetMask(){
        return(this.subnetMask);
    }
    
    /**
     * Returns the gateway
     * @return the IpAddress object.
     */
    public IpAddress getGateway(){
        return(this.gateway);
    }

    /**
     * Returns the hostname
     * @return the hostname.
     */
    public String getHostname(){
        return(this.hostname);
    }
    
    /**
     * Returns the supportedModes
     * @return the supportedModes
     */
    public int getSupportedModes(){
        return(this.supportedModes);
    }
    
    public boolean isStaticIpv4Supported(){
        // Masks out a single flag, so for example supportedModes 0x3 makes both IPv4 checks true
        // and both IPv6 checks false.
        return((supportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4);
    }
    
    public boolean isDyanmicIpv4Supported(){
        return((supportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4);
    }
    
    public boolean isStaticIpv6Supported(){
        return((supportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6);
    }
    
    public boolean isDyanmicIpv6Supported(){
        return((supportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6);
    }
    
    /**
     * The prefix length is the only field that has a public setter.
     */
    public void setNetworkPrefixLength(int networkPrefixLength){
        this.networkPrefixLength = networkPrefixLength;
    }
    
    public int getNetworkPrefixLength(){
        return(this.networkPrefixLength);
    }
    
    /**
     * One counter is shared by every instance, and because it is public any code can read or reset
     * it.
     */
    public static int creationCount = 0;
}
