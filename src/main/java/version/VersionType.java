/*
 * Three short constants, -1, 0 and 1, for server version comparison.
 */
package version;

public interface VersionType
{
    short SERVERVERSION_NEW =-1;
    short SERVERVERSION_SAME = 0;
    short SERVERVERSION_OLD = 1;
}
