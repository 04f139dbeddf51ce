/*
 * Platform stand-in (kd.bos): a logger; the plug-ins only hold one.
 */
package kd.bos.logging;

public interface Log {
}
