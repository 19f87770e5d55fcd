/*
 * Response to a proof submission, read into public fields named after the JSON keys: the decision
 * outcome, proof state, link status, scope and source, each as an enum.
 */
package dev.ua.leavepulse.verified.http;

import dev.ua.leavepulse.verified.verification.DecisionOutcome;
import dev.ua.leavepulse.verified.verification.LinkStatus;
import dev.ua.leavepulse.verified.verification.ProofScope;
import dev.ua.leavepulse.verified.verification.ProofSource;
import dev.ua.leavepulse.verified.verification.ProofState;

/** The API's decision on a submitted proof. */
public final class ProofSubmitResponse {
    public DecisionOutcome outcome;
    public ProofState proof_state;
    public LinkStatus link_status;
    public ProofScope scope;
    public ProofSource source;
}
