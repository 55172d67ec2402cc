/* Stand-in host (stubs/): the outcome of a stand-in service call: valid when it holds no errors. */
package standin.jira.issue;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;

abstract class HostResult implements ServiceResult
{
	private final ErrorCollection fErrors;

	HostResult(ErrorCollection errors)
	{
		fErrors = errors;
	}

	@Override
	public boolean isValid()
	{
		return !fErrors.hasAnyErrors();
	}

	@Override
	public ErrorCollection getErrorCollection()
	{
		return fErrors;
	}
}
