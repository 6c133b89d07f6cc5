package com.android.email.activity.setup;

/**
 * A known provider's server settings, as templates in which $email is the address, $user the part
 * before the @ and $domain the part after it; expandTemplates fills them for one address.
 */
public class AccountSettingsUtils$Provider {
    public String id;
    public String label;
    public String domain;
    public String incomingUriTemplate;
    public String incomingUsernameTemplate;
    public String outgoingUriTemplate;
    public String outgoingUsernameTemplate;
    public String incomingUri;
    public String incomingUsername;
    public String outgoingUri;
    public String outgoingUsername;
    public String note;

    public void expandTemplates(String email) {
        int at = email.indexOf('@');
        String user = email.substring(0, at);
        String domain = email.substring(at + 1);
        incomingUri = expand(incomingUriTemplate, email, user, domain);
        incomingUsername = expand(incomingUsernameTemplate, email, user, domain);
        outgoingUri = expand(outgoingUriTemplate, email, user, domain);
        outgoingUsername = expand(outgoingUsernameTemplate, email, user, domain);
    }

    private static String expand(String template, String email, String user, String domain) {
        if (template == null) {
            return null;
        }
        return template.replace("$email", email).replace("$user", user).replace("$domain", domain);
    }
}
