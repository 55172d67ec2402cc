/*
 * Declares the profile operations and two result holders used for a two-step create.
 * validateCreate puts FormMessage errors into a CreateProfileValidationResult along with the
 * submitted ProfileCreationBean. createProfile then takes that validation result and reports its
 * own errors and the resulting ProfileBean in a ProfileCreationResult. Both holders count a result
 * as valid exactly when their error list is empty.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ProfileService 
{

  CreateProfileValidationResult validateCreate(ProfileCreationBean creationBean);
  boolean isValidInternetAddress(String emailAddress);
  boolean isValidRegExp(String expression);
  boolean isValidURL(String sUrl);
  ProfileCreationResult createProfile(CreateProfileValidationResult creationValidationResult);
  Optional<JEMHProfileEntity> getProfileById(int id);
  List<JEMHProfileEntity> getAllProfiles();
  Map<String, String> exportAllProfiles();

  public static class CreateProfileValidationResult
  {
    public void setCreationBean(ProfileCreationBean profileCreationBean)
    {
      this.profileCreationBean = profileCreationBean;
    }
    public ProfileCreationBean getCreationBean()
    {
      return profileCreationBean;
    }
    /**
     * Valid means no error has been added; a null creation bean does not affect this.
     */
    public boolean isValid()
    {
      return errorMessages.isEmpty();
    }
    public void addError(FormMessage errorToAdd)
    {
      errorMessages.add(errorToAdd);
    }

    /**
     * Returns the live list, so anything a caller adds to it changes what isValid reports.
     */
    public List<FormMessage> getErrors()
    {
      return errorMessages;
    }

    private List<FormMessage> errorMessages = new ArrayList<>();
    private ProfileCreationBean profileCreationBean;
  }

  public static class ProfileCreationResult
  {
    public void setProfileBean(ProfileBean profileBean)
    {
      this.profileBean = profileBean;
    }

    /**
     * Independent of the profile bean: a result with no errors and a null bean still counts as
     * valid.
     */
    public boolean isValid()
    {
      return errorMessages.isEmpty();
    }

    public void addError(FormMessage errorToAdd)
    {
      errorMessages.add(errorToAdd);
    }

    public List<FormMessage> getErrors()
    {
      return errorMessages;
    }

    public ProfileBean getProfileBean()
    {
      return profileBean;
    }

    private List<FormMessage> errorMessages = new ArrayList<>();
    private ProfileBean profileBean;
  }
}
