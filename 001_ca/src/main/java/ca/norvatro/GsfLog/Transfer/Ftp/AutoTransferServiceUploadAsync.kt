package ca.norvatro.gsflog.Transfer.Ftp

// Upload progress callback; the value is ignored.
internal val AutoTransferServiceUploadAsync = fun (progress: Int) {
}
