package discovery

// A resolved TXT record: the full name it was found under and its key=value attributes.
data class TxtRecord(val fullName: String?, val attributes: Map<String, String>)
