package com.ibm.jsse;

/**
 * SSL context implementation created with protocol setting 20.
 */
final public class ProtocolV20Context extends SSLContextImpl
{
    //
    // Constructor
    //
    public ProtocolV20Context()
    {
        super(20);
    }
}
