package futures

// A result that completes later.
interface FutureResult
