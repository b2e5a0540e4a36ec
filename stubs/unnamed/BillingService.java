/*
 * Stand-in for the Play Store's billing service interface that the client binds to.
 */
package unnamed;

public interface BillingService {
}
