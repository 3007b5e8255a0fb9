package com.ibm.jsse;

//
// SSL context implementation created with protocol setting 30
//
final public class ProtocolV30Context extends SSLContextImpl
{
    //
    // Constructor
    //
    public ProtocolV30Context()
    {
        super(30);
    }
}
