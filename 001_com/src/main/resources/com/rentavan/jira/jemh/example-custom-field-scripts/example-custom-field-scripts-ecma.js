// Example custom field default script (ECMAScript).
// In scope: message, subject, body, fromAddress, senderUser, toAddresses, ccAddresses, relatedIssue,
// and result: result.setValue(...) gives the custom field its value.
result.setValue(fromAddress != null ? fromAddress.getAddress() : null);
