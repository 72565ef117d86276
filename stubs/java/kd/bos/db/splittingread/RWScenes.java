/*
 * Stand-in for the platform's read/write splitting scenes.
 */
package kd.bos.db.splittingread;

public enum RWScenes {
    openapi
}
