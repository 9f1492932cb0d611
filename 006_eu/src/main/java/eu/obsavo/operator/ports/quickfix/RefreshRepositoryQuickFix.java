/*
 * Quick fix that refreshes one repository; its label uses the repository name, so the constructor
 * needs a non-null repository.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;

public class RefreshRepositoryQuickFix extends AbstractQuickFix {

    private final Repository repository;

    public RefreshRepositoryQuickFix(Repository repository) {
        super(5, true, "refresh_repository", repository.getName());
        this.repository = repository;
    }

    @Override
    public void apply() {
        try {
            repository.refresh();
        } catch (RepositoryException e) {
            // ignored
        }
    }
}
