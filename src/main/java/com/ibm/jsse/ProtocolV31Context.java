package com.ibm.jsse;

//
// SSL context implementation created with protocol setting 31
//
final public class ProtocolV31Context extends SSLContextImpl
{
    //
    // Constructor
    //
    public ProtocolV31Context()
    {
        super(31);
    }
}
