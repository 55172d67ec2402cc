// Example Field Processor script (ECMAScript).
// In scope: message, subject, body, fromAddress, senderUser, toAddresses, ccAddresses, relatedIssue, jemhUtils,
// and resultMap: each entry put there sets the issue field of that name.
resultMap.put("summary", subject);
resultMap.put("description", body);
print("Script Field Processor set the summary and description");
