// Example Project Mapping rule script (ECMAScript).
// In scope: message, subject, body, fromAddress, senderUser, toAddresses, ccAddresses, relatedIssue, jemhUtils,
// result (result.setMatch(true) selects this rule's project) and resultMap (fields set on a match).
if (subject != null && subject.indexOf("[TEST]") >= 0) {
    result.setMatch(true);
}
