/*
 * Sorts mapping beans, auto-label ignore and substitute beans, and stored mapping entities, each
 * through an anonymous comparator passed to Collections.sort. The bean list methods sort the
 * caller's list in place. They take the sort method as an argument, order by sort index or by a
 * text key, and can then re-sort by rule priority. Collections.sort is stable, so items with equal
 * priority keep the order from the first pass. The entity methods read the sort method from the
 * first element's project config and sort a copied list, returning a new array and leaving the
 * input array's order unchanged.
 */
package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.api.IJEMHDataTypes.ProjectMappingSortMethods;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class contains static methods to sort various mapping structures like
 * ProjectDomainMappingBean, ProjectKeywordMappingBean etc. Uses Java sort API
 * with appropriate comparators.
 * 
 */
public class ProjectMappingSorter {

	/**
	 * Sorts the list in place, so the caller's list must be modifiable. Default items come before
	 * others. Non-default items are ordered by project key, compared case-insensitively through
	 * toLowerCase, so "abc" precedes "ABD" because "abc" is less than "abd". An item whose project
	 * key is null comes before any keyed item.
	 */
	public static void sortProjectMappings(List<ProjectMappingItemBean> items) {
		// A null item compares as 0 against a non-null item that has a null key and is not a
		// default. The non-null branches only return a nonzero value when the item has a key or is
		// a default, so such a pair falls through to the final return 0.
		Collections.sort(items, new Comparator<ProjectMappingItemBean>() {
			@Override
			public int compare(ProjectMappingItemBean o1, ProjectMappingItemBean o2) {
				// Logic sort - first always nulls, then defaults, then the rest
				// sorted by project key
				if (o1 != null && o2 != null) {
					// Neither is null
					if (o1.isDefault() || o2.isDefault()) {
						// Defaults go first
						if (o1.isDefault()) {
							// When o1 is a default, -1 is returned whatever o2 is, so a default
							// always ranks ahead of a non-default partner.
							return -1;
						}
						else {
							return 1;
						}
					}
					else {
						// Both are not nulls and not defaults, sort by key
						if (o1.getProjectKey() == null) {
							// Always NULL's go first
							return -1;
						}
						// This is reached only when o1 has a key, so o1 ranks after o2's null key.
						if (o2.getProjectKey() == null) {
							// Always NULL's go first, so
							// the fact that o1's not null means, it must be
							// bigger
							return 1;
						}
						// Lower-casing both keys makes case irrelevant, so "PRJ" and "prj" compare
						// as 0 and keep their input order, because the sort is stable.
						return o1.getProjectKey().toLowerCase().compareTo(o2.getProjectKey().toLowerCase());
					}
				}
				else if (o1 != null) {
					// We only have o1 not null
					// o2 is null, so o1 must be greater
					if (o1.getProjectKey() != null || o1.isDefault()) {
						// Not null key - always next
						return 1;
					}
				}
				else if (o2 != null) {
					// We only have o2 not null
					// o1 is null, so o2 must be greater
					if (o2.getProjectKey() != null || o2.isDefault()) {
						// Not null key - always next
						return -1;
					}
				}
				// Equal if we are here
				return 0;
			}
		});
	}

	/**
	 * A null list is ignored. With byIndex, items are ordered by sort index, and equal indexes are
	 * ordered by script text, case-sensitively. With byKey, items are ordered by script text
	 * alone. Any other sort method skips this first pass. Null items and null scripts go to the
	 * front in both orderings.
	 */
	public static void sortScriptMappings(List<ProjectScriptMappingBean> mappings, ProjectMappingSortMethods sortMethod,
			boolean evalIsPriority) {
		if (mappings != null) {
			if (sortMethod == ProjectMappingSortMethods.byIndex) {
				Collections.sort(mappings, new Comparator<ProjectScriptMappingBean>() {
					@Override
					public int compare(ProjectScriptMappingBean o1, ProjectScriptMappingBean o2) {
						if (o1 == null || o1.getScript() == null) {
							return -1;
						}
						if (o2 == null || o2.getScript() == null) {
							return 1;
						}
						if (o1.getSortIndex() == o2.getSortIndex()) {
							return o1.getScript().compareTo(o2.getScript());
						}
						else {
							// Comparing boxed values with compareTo cannot overflow the way
							// subtracting two int indexes could.
							return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
						}
					}

				});
			}
			else if (sortMethod == ProjectMappingSortMethods.byKey) {
				Collections.sort(mappings, new Comparator<ProjectScriptMappingBean>() {
					@Override
					public int compare(ProjectScriptMappingBean o1, ProjectScriptMappingBean o2) {
						if (o1 == null && o2 == null) {
							return 0;
						}
						if (o1 == null || o1.getScript() == null) {
							return -1;
						}
						if (o2 == null || o2.getScript() == null) {
							return 1;
						}
						return o1.getScript().compareTo(o2.getScript());
					}

				});
			}
			// The priority pass runs after the first pass and reorders the whole list. Because the
			// sort is stable, items with equal priority keep the index or key order from the first
			// pass. Priorities 3, 0, 1 end up as 1, 3, 0.
			if (evalIsPriority) {
				Collections.sort(mappings, new Comparator<ProjectScriptMappingBean>() {
					@Override
					public int compare(ProjectScriptMappingBean o1, ProjectScriptMappingBean o2) {
						if (o1 == null) {
							return -1;
						}
						if (o2 == null) {
							return 1;
						}
						//Either 0 is always last
						if (o1.getRulePriority() == 0 && o2.getRulePriority() != 0) {
							// A zero priority ranks after any nonzero one, so comparing 0 with 5
							// returns 1 and puts the zero-priority item later.
							return 1;
						} else if (o1.getRulePriority() != 0 && o2.getRulePriority() == 0) {
							return -1;
						}
						// This is reached when both priorities are nonzero or both are zero.
						// Nonzero values sort ascending. Two zeros compare as 0 and stay in their
						// first-pass order.
						return Integer.valueOf(o1.getRulePriority()).compareTo(Integer.valueOf(o2.getRulePriority()));
					}

				});
			}
		}
	}

	/**
	 * Works like the script version, but groups are compared case-insensitively through
	 * toLowerCase in both the byIndex tie-break and the byKey pass.
	 */
	public static void sortGroupMappings(List<ProjectGroupMappingBean> mappings, ProjectMappingSortMethods sortMethod,
			boolean evalIsPriority) {
		if (mappings != null) {
			if (sortMethod == ProjectMappingSortMethods.byIndex) {
				Collections.sort(mappings, new Comparator<ProjectGroupMappingBean>() {
					@Override
					public int compare(ProjectGroupMappingBean o1, ProjectGroupMappingBean o2) {
						if (o1 == null || o1.getGroup() == null) {
							return -1;
						}
						if (o2 == null || o2.getGroup() == null) {
							return 1;
						}
						if (o1.getSortIndex() == o2.getSortIndex()) {
							// This tie-break applies only when sort indexes are equal. Groups
							// "Dev" and "admin" at the same index order as "admin", then "Dev".
							return o1.getGroup().toLowerCase().compareTo(o2.getGroup().toLowerCase());
						}
						else {
							return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
						}
					}

				});
			}
			else if (sortMethod == ProjectMappingSortMethods.byKey) {
				Collections.sort(mappings, new Comparator<ProjectGroupMappingBean>() {
					@Override
					public int compare(ProjectGroupMappingBean o1, ProjectGroupMappingBean o2) {
						if (o1 == null || o1.getGroup() == null) {
							return -1;
						}
						if (o2 == null || o2.getGroup() == null) {
							return 1;
						}
						return o1.getGroup().toLowerCase().compareTo(o2.getGroup().toLowerCase());
					}

				});
			}
			if (evalIsPriority) {
				Collections.sort(mappings, new Comparator<ProjectGroupMappingBean>() {
					@Override
					public int compare(ProjectGroupMappingBean o1, ProjectGroupMappingBean o2) {
						if (o1 == null) {
							return -1;
						}
						if (o2 == null) {
							return 1;
						}
						//Either 0 is always last
						if (o1.getRulePriority() == 0 && o2.getRulePriority() != 0) {
							return 1;
						} else if (o1.getRulePriority() != 0 && o2.getRulePriority() == 0) {
							return -1;
						}
						return Integer.valueOf(o1.getRulePriority()).compareTo(Integer.valueOf(o2.getRulePriority()));
					}

				});
			}
		}
	}

	/**
	 * Works like the script version, keyed on the domain regular expression. Both the byIndex
	 * tie-break and the byKey pass compare it case-sensitively, so "Z.*" sorts before "a.*".
	 */
	public static void sortDomainMappings(List<ProjectDomainMappingBean> mappings, ProjectMappingSortMethods sortMethod,
			boolean evalIsPriority) {
		if (mappings != null) {
			if (sortMethod == ProjectMappingSortMethods.byIndex) {
				Collections.sort(mappings, new Comparator<ProjectDomainMappingBean>() {
					@Override
					public int compare(ProjectDomainMappingBean o1, ProjectDomainMappingBean o2) {
						if (o1 == null || o1.getDomainRegexp() == null) {
							return -1;
						}
						if (o2 == null || o2.getDomainRegexp() == null) {
							return 1;
						}
						if (o1.getSortIndex() == o2.getSortIndex()) {
							return o1.getDomainRegexp().compareTo(o2.getDomainRegexp());
						}
						else {
							return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
						}
					}

				});
			}
			else if (sortMethod == ProjectMappingSortMethods.byKey) {
				Collections.sort(mappings, new Comparator<ProjectDomainMappingBean>() {
					@Override
					public int compare(ProjectDomainMappingBean o1, ProjectDomainMappingBean o2) {
						if (o1 == null || o1.getDomainRegexp() == null) {
							return -1;
						}
						if (o2 == null || o2.getDomainRegexp() == null) {
							return 1;
						}
						return o1.getDomainRegexp().compareTo(o2.getDomainRegexp());
					}

				});
			}
			if (evalIsPriority) {
				Collections.sort(mappings, new Comparator<ProjectDomainMappingBean>() {
					@Override
					public int compare(ProjectDomainMappingBean o1, ProjectDomainMappingBean o2) {
						if (o1 == null) {
							return -1;
						}
						if (o2 == null) {
							return 1;
						}
						//Either 0 is always last
						if (o1.getRulePriority() == 0 && o2.getRulePriority() != 0) {
							return 1;
						} else if (o1.getRulePriority() != 0 && o2.getRulePriority() == 0) {
							return -1;
						}
						return Integer.valueOf(o1.getRulePriority()).compareTo(Integer.valueOf(o2.getRulePriority()));
					}

				});
			}
		}
	}

	/**
	 * Works like the script version, keyed on the keywords string. It uses compareToIgnoreCase for
	 * both the byIndex tie-break and the byKey pass.
	 */
	public static void sortKeywordMappings(List<ProjectKeywordMappingBean> mappings, ProjectMappingSortMethods sortMethod,
			boolean evalIsPriority) {
		if (mappings != null) {
			if (sortMethod == ProjectMappingSortMethods.byIndex) {
				Collections.sort(mappings, new Comparator<ProjectKeywordMappingBean>() {
					@Override
					public int compare(ProjectKeywordMappingBean o1, ProjectKeywordMappingBean o2) {
						if (o1 == null || o1.getKeywords() == null) {
							return -1;
						}
						if (o2 == null || o2.getKeywords() == null) {
							return 1;
						}
						if (o1.getSortIndex() == o2.getSortIndex()) {
							return o1.getKeywords().compareToIgnoreCase(o2.getKeywords());
						}
						else {
							return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
						}
					}

				});
			}
			else if (sortMethod == ProjectMappingSortMethods.byKey) {
				Collections.sort(mappings, new Comparator<ProjectKeywordMappingBean>() {
					@Override
					public int compare(ProjectKeywordMappingBean o1, ProjectKeywordMappingBean o2) {
						// Returning 0 for two null entries keeps them in their original relative
						// order.
						if (o1 == null && o2 == null) {
							return 0;
						}
						if (o1 == null || o1.getKeywords() == null) {
							// Null entries and null keywords go first
							return -1;
						}
						if (o2 == null || o2.getKeywords() == null) {
							// Null entries and null keywords go first
							return 1;
						}
						return o1.getKeywords().compareToIgnoreCase(o2.getKeywords());
					}

				});
			}
			if (evalIsPriority) {
				Collections.sort(mappings, new Comparator<ProjectKeywordMappingBean>() {
					@Override
					public int compare(ProjectKeywordMappingBean o1, ProjectKeywordMappingBean o2) {
						if (o1 == null) {
							return -1;
						}
						if (o2 == null) {
							return 1;
						}
						//Either 0 is always last
						if (o1.getRulePriority() == 0 && o2.getRulePriority() != 0) {
							return 1;
						} else if (o1.getRulePriority() != 0 && o2.getRulePriority() == 0) {
							return -1;
						}
						return Integer.valueOf(o1.getRulePriority()).compareTo(Integer.valueOf(o2.getRulePriority()));
					}

				});
			}
		}
	}

	/**
	 * Sorts the given list in place by word, ignoring case, and returns that same list. A null
	 * argument is returned as null. Null items and null words go to the front.
	 */
	public static List<AutoLabelIgnoreItemBean> getSortedIgnores(List<AutoLabelIgnoreItemBean> ignores) {
		if (ignores != null) {
			Collections.sort(ignores, new Comparator<AutoLabelIgnoreItemBean>() {
				@Override
				public int compare(AutoLabelIgnoreItemBean o1, AutoLabelIgnoreItemBean o2) {
					if (o1 == null || o1.getWord() == null) {
						return -1;
					}
					if (o2 == null || o2.getWord() == null) {
						return 1;
					}
					return o1.getWord().compareToIgnoreCase(o2.getWord());
				}

			});
		}
		return ignores;
	}

	/**
	 * Sorts in place by the original text, ignoring case, and returns the same list, or null when
	 * given null.
	 */
	public static List<AutoLabelSubstituteItemBean> getSortedSubsts(List<AutoLabelSubstituteItemBean> substs) {
		if (substs != null) {
			Collections.sort(substs, new Comparator<AutoLabelSubstituteItemBean>() {
				@Override
				public int compare(AutoLabelSubstituteItemBean o1, AutoLabelSubstituteItemBean o2) {
					if (o1 == null || o1.getOriginal() == null) {
						return -1;
					}
					if (o2 == null || o2.getOriginal() == null) {
						return 1;
					}
					return o1.getOriginal().compareToIgnoreCase(o2.getOriginal());
				}

			});
		}
		return substs;
	}

	/**
	 * The array must be non-null. When it is non-empty, its first element and that element's
	 * project config must be non-null, because the sort method is read from them. Enum.valueOf
	 * throws IllegalArgumentException if the stored name matches no constant. An empty array
	 * leaves the sort method null and takes the byKey branch on an empty list. A recognised method
	 * other than byIndex or byKey leaves the copy in array order.
	 */
	public static JEMHProjectDomainMappingEntity[] sort(JEMHProjectDomainMappingEntity[] mappings) {
		String sortMethod = null;
		if (mappings.length > 0) {
			sortMethod = mappings[0].getProjectConfig().getSortMethod();
		}
		// The result array has exactly the list's size, so toArray fills it directly instead of
		// allocating a different array.
		JEMHProjectDomainMappingEntity[] ret = new JEMHProjectDomainMappingEntity[mappings.length];
		List<JEMHProjectDomainMappingEntity> collection = new ArrayList<JEMHProjectDomainMappingEntity>();
		Collections.addAll(collection, mappings);
		// The null check must come first, since Enum.valueOf throws NullPointerException on a null
		// name.
		if (sortMethod != null && ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byIndex) {
			Collections.sort(collection, new Comparator<JEMHProjectDomainMappingEntity>() {
				@Override
				public int compare(JEMHProjectDomainMappingEntity o1, JEMHProjectDomainMappingEntity o2) {
					if (o1 == null) {
						return -1;
					}
					if (o2 == null) {
						return 1;
					}
					// Ordering is by sort index only, with no text tie-break. Entities with equal
					// indexes stay in their array order because the sort is stable.
					return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
				}

			});
		}
		else if (sortMethod == null || ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byKey) {
			// Default
			// Always by key, otherwise
			Collections.sort(collection, new Comparator<JEMHProjectDomainMappingEntity>() {
				@Override
				public int compare(JEMHProjectDomainMappingEntity o1, JEMHProjectDomainMappingEntity o2) {
					if (o1 == null || o1.getDomainRegexp() == null) {
						return -1;
					}
					if (o2 == null || o2.getDomainRegexp() == null) {
						return 1;
					}
					// Unlike the domain bean sort, this entity sort compares regular expressions
					// case-insensitively.
					return o1.getDomainRegexp().compareToIgnoreCase(o2.getDomainRegexp());
				}

			});
		}
		// The returned value of toArray is ignored. Returning ret is still correct, because ret is
		// large enough to receive every element.
		collection.toArray(ret);
		return ret;
	}

	/**
	 * Uses the same flow as the domain entity sort, but the byKey pass compares group names
	 * case-insensitively, and null entities or groups go first.
	 */
	public static JEMHProjectGroupMappingEntity[] sort(JEMHProjectGroupMappingEntity[] mappings) {
		String sortMethod = null;
		if (mappings.length > 0) {
			sortMethod = mappings[0].getProjectConfig().getSortMethod();
		}
		JEMHProjectGroupMappingEntity[] ret = new JEMHProjectGroupMappingEntity[mappings.length];
		List<JEMHProjectGroupMappingEntity> collection = new ArrayList<JEMHProjectGroupMappingEntity>();
		Collections.addAll(collection, mappings);
		if (sortMethod != null && ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byIndex) {
			Collections.sort(collection, new Comparator<JEMHProjectGroupMappingEntity>() {
				@Override
				public int compare(JEMHProjectGroupMappingEntity o1, JEMHProjectGroupMappingEntity o2) {
					if (o1 == null) {
						return -1;
					}
					if (o2 == null) {
						return 1;
					}
					return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
				}

			});
		}
		else if (sortMethod == null || ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byKey) {
			// Default
			// Always by key, otherwise
			Collections.sort(collection, new Comparator<JEMHProjectGroupMappingEntity>() {
				@Override
				public int compare(JEMHProjectGroupMappingEntity o1, JEMHProjectGroupMappingEntity o2) {
					if (o1 == null || o1.getGroup() == null) {
						return -1;
					}
					if (o2 == null || o2.getGroup() == null) {
						return 1;
					}
					return o1.getGroup().compareToIgnoreCase(o2.getGroup());
				}

			});
		}
		collection.toArray(ret);
		return ret;
	}

	/**
	 * Uses the same flow as the domain entity sort, but the byKey pass orders keywords
	 * case-insensitively, with null entities and null keywords first.
	 */
	public static JEMHProjectKeywordMappingEntity[] sort(JEMHProjectKeywordMappingEntity[] mappings) {
		String sortMethod = null;
		if (mappings.length > 0) {
			sortMethod = mappings[0].getProjectConfig().getSortMethod();
		}
		JEMHProjectKeywordMappingEntity[] ret = new JEMHProjectKeywordMappingEntity[mappings.length];
		List<JEMHProjectKeywordMappingEntity> collection = new ArrayList<JEMHProjectKeywordMappingEntity>();
		Collections.addAll(collection, mappings);
		if (sortMethod != null && ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byIndex) {
			Collections.sort(collection, new Comparator<JEMHProjectKeywordMappingEntity>() {
				@Override
				public int compare(JEMHProjectKeywordMappingEntity o1, JEMHProjectKeywordMappingEntity o2) {
					if (o1 == null) {
						return -1;
					}
					if (o2 == null) {
						return 1;
					}
					return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
				}

			});
		}
		else if (sortMethod == null || ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byKey) {
			// Default
			Collections.sort(collection, new Comparator<JEMHProjectKeywordMappingEntity>() {
				@Override
				public int compare(JEMHProjectKeywordMappingEntity o1, JEMHProjectKeywordMappingEntity o2) {
					// Two null entities compare as 0 here, unlike the other entity comparators,
					// which return -1 whenever o1 is null.
					if (o1 == null && o2 == null) {
						return 0;
					}
					if (o1 == null || o1.getKeywords() == null) {
						return -1;
					}
					if (o2 == null || o2.getKeywords() == null) {
						return 1;
					}
					return o1.getKeywords().compareToIgnoreCase(o2.getKeywords());
				}

			});
		}
		collection.toArray(ret);
		return ret;
	}

	/**
	 * Uses the same flow as the domain entity sort, but the byKey pass orders by script text,
	 * ignoring case, with null entities and null scripts first.
	 */
	public static JEMHProjectScriptMappingEntity[] sort(JEMHProjectScriptMappingEntity[] mappings) {
		String sortMethod = null;
		if (mappings.length > 0) {
			sortMethod = mappings[0].getProjectConfig().getSortMethod();
		}
		JEMHProjectScriptMappingEntity[] ret = new JEMHProjectScriptMappingEntity[mappings.length];
		List<JEMHProjectScriptMappingEntity> collection = new ArrayList<JEMHProjectScriptMappingEntity>();
		Collections.addAll(collection, mappings);
		if (sortMethod != null && ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byIndex) {
			Collections.sort(collection, new Comparator<JEMHProjectScriptMappingEntity>() {
				@Override
				public int compare(JEMHProjectScriptMappingEntity o1, JEMHProjectScriptMappingEntity o2) {
					if (o1 == null) {
						return -1;
					}
					if (o2 == null) {
						return 1;
					}
					return Integer.valueOf(o1.getSortIndex()).compareTo(Integer.valueOf(o2.getSortIndex()));
				}

			});
		}
		else if (sortMethod == null || ProjectMappingSortMethods.valueOf(sortMethod) == ProjectMappingSortMethods.byKey) {
			// Default
			// Always by key, otherwise
			Collections.sort(collection, new Comparator<JEMHProjectScriptMappingEntity>() {
				@Override
				public int compare(JEMHProjectScriptMappingEntity o1, JEMHProjectScriptMappingEntity o2) {
					if (o1 == null || o1.getScript() == null) {
						return -1;
					}
					if (o2 == null || o2.getScript() == null) {
						return 1;
					}
					// The script bean sort compares scripts case-sensitively, whereas this entity
					// sort ignores case, so the two can order "b" and "A" differently.
					return o1.getScript().compareToIgnoreCase(o2.getScript());
				}

			});
		}
		collection.toArray(ret);
		return ret;
	}

}
