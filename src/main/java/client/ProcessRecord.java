package client;

/**
 * Record of a game's process; Game holds one.
 */
public class ProcessRecord {
}
