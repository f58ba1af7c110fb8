/*
 * Names four download states: Wating, Progress, Successful and Error.
 */
package manager;

public enum DownloadStatus {
    Wating,
    Progress,
    Successful,
    Error
}
