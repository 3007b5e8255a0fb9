package com.ibm.jsse;

/**
 * SSL context implementation created with protocol setting 0.
 */
final public class ProtocolV0Context extends SSLContextImpl
{

    //
    // Constructor
    //
    public ProtocolV0Context()
    {
        super(0);
    }

}
