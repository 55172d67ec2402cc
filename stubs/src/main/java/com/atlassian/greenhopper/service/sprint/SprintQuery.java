/* Host stand-in (stubs/): the agile app's SprintQuery; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.sprint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Which sprints of a board to find: those in the given states. */
public class SprintQuery
{
	private final Set<Sprint.State> states;

	private SprintQuery(Set<Sprint.State> states)
	{
		this.states = Collections.unmodifiableSet(new HashSet<>(states));
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private Set<Sprint.State> states = new HashSet<>();

		public Builder states(Set<Sprint.State> states)
		{
			this.states = states;
			return this;
		}

		public SprintQuery build()
		{
			return new SprintQuery(states);
		}
	}
}
