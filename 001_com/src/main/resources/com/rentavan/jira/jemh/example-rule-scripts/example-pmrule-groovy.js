// Example Project Mapping rule script (Groovy).
// In scope: message, subject, body, fromAddress, senderUser, toAddresses, ccAddresses, relatedIssue, jemhUtils,
// result (result.setMatch(true) selects this rule's project) and resultMap (fields set on a match).
if (subject != null && subject.contains("[TEST]")) {
    result.setMatch(true)
}
