// Stand-in for the host platform's sign-in (com.fendator.medplat_shared's
// ImtechoSecurityUserInterface): sign-in is not rebuilt. The current user is fixed by the
// settings stub.user.id and stub.user.name, and a host um_user row is written for it at start.
package com.fendator.medplat_shared.standin;

import org.springframework.jdbc.core.JdbcTemplate;

import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;

public class SecurityUserStandIn implements ImtechoSecurityUserInterface {

    private final Integer id;

    private final String userName;

    SecurityUserStandIn(Integer id, String userName, JdbcTemplate jdbcTemplate) {
        this.id = id;
        this.userName = userName;
        jdbcTemplate.update("insert into um_user (id, user_name, first_name) values (?, ?, ?) "
                + "on conflict (id) do update set user_name = excluded.user_name, first_name = excluded.first_name",
                id, userName, userName);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
