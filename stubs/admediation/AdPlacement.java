/* Stand-in for the ad-mediation SDK's placement names, which cannot be had here: called members only. */
package admediation;

public enum AdPlacement { BANNER }
