package cn.bravenex.jbcc.net.nio;

import cn.bravenex.cipher.Cipher;
import cn.bravenex.cipher.Key;
import cn.bravenex.jbcc.net.Net;

/**
 * Stand-in for the maker's net library (not available here): the base of a net over netty; its
 * subclass keeps the settings it is given.
 */
public abstract class NioNet extends Net {

    public NioNet(String[] iptables, int serverPort, Cipher cipher, String token, Key key,
                  String connectionId) {
    }

}
