/*
 * Runs an operation repeatedly, passing each input and result to a validator that returns the next
 * input, or null to stop, and returns the last result; a count below 1 runs it once without the
 * validator.
 */
package app.retry;

public final class Retry {

    public static <TInput, TResult, TException extends Throwable> TResult retry(
            int til, TInput value, Operation<TInput, TResult, TException> operation, Validator<TInput, TResult> validator) {
        if(til < 1) {
            return operation.apply(value);
        }

        TResult result;

        do {
            result = operation.apply(value);
            TInput input2 = validator.nextInput(value, result);
            // Example with til 3: apply, til becomes 2, apply, til becomes 1, apply, til becomes 0
            // and the loop stops, so at most three calls.
            if (input2 == null || --til < 1) {
                break;
            } else {
                value = input2;
            }
        } while (true);

        return result;
    }

}
