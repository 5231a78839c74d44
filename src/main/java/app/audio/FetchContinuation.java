/*
 * Keeps the resume value and flags of a suspended PreviewPlayer.fetchContentLength call, and
 * re-enters that method on its owner when resumed.
 */
package app.audio;

import Q7.Call;

import a7.ContinuationImpl;

// Continuation for the state machine of PreviewPlayer.fetchContentLength.
public final class FetchContinuation extends ContinuationImpl {
    public Object result;
    public int stateFlags;
    public Call resultData;
    public final PreviewPlayer owner;

    public FetchContinuation(PreviewPlayer owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing Integer.MIN_VALUE sets only the sign bit and keeps the lower bits of stateFlags;
        // the method is then re-entered with null for both plain arguments and this continuation
        // as the last one.
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.fetchContentLength(null, null, this);
    }
}
