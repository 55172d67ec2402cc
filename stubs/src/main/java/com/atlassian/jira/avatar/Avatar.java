/* Host stand-in (stubs/): Jira's Avatar; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

public interface Avatar
{
	/** The sizes an avatar is rendered in, with their width in pixels. */
	enum Size
	{
		SMALL(24), MEDIUM(32), LARGE(48);

		private final int pixels;

		Size(int pixels)
		{
			this.pixels = pixels;
		}

		/** The size nearest to the given width in pixels. */
		public static Size approx(int size)
		{
			Size nearest = SMALL;
			for (Size candidate : values())
			{
				if (Math.abs(candidate.pixels - size) < Math.abs(nearest.pixels - size))
				{
					nearest = candidate;
				}
			}
			return nearest;
		}
	}

	Long getId();

	String getFileName();
}
