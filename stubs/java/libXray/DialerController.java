/*
 * Stand-in for the gomobile package libXray (no registry serves it): the dial-time callback the
 * app registers so the core's sockets bypass the tunnel.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
