// Stand-in for the maker's utility library: a value, or the exception that stopped it.
package cattura.utils.data_structures;

import java.util.Optional;

public final class Either<T> {
    /**
     * A function that may throw; what it throws becomes the failure of the mapped Either.
     */
    public interface ThrowingFunction<A, B> {
        B apply(A value) throws Exception;
    }

    private final T _value;
    private final Exception _exception;

    private Either(T value, Exception exception) {
        _value = value;
        _exception = exception;
    }

    public static <T> Either<T> make(T value) {
        return new Either<>(value, null);
    }

    /**
     * A null exception, as in {@code Either.make(null)}, gives an empty value.
     */
    public static <T> Either<T> make(Exception exception) {
        return new Either<>(null, exception);
    }

    public static <T> Either<T> fromOptional(Optional<T> optional) {
        return make(optional.orElse(null));
    }

    public <R> Either<R> map(ThrowingFunction<? super T, ? extends R> function) {
        if (_exception != null || _value == null)
            return make(_exception);
        try {
            return make((R) function.apply(_value));
        } catch (Exception exception) {
            return make(exception);
        }
    }

    public T or(T other) {
        return _value != null ? _value : other;
    }

    public T getOrRethrow() {
        if (_exception instanceof RuntimeException)
            throw (RuntimeException) _exception;
        if (_exception != null)
            throw new RuntimeException(_exception);
        return _value;
    }
}
