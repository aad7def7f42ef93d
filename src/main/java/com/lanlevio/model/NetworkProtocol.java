/*
 * Serializable holder of a name, server, IP and port, readable only through toString, which prints
 * them as labelled fields.
 */
package com.lanlevio.model;

import java.io.Serializable;

public class NetworkProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String server;
    private String ip;
    private int port;

    @Override
    public String toString(){
        return String.format("Name:%s Server:%s IP:%s Port:%d",this.name,this.server,this.ip,this.port);
    }
}
