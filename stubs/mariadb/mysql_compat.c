/*
 * TEST STAND-IN ONLY. The program runs against MySQL 8; where no MySQL server can be had, a
 * MariaDB 10.11 instance (stubs/mariadb/start.sh) stands in. This MariaDB daemon plugin adds the
 * read-only global variables that the program reads from MySQL and MariaDB lacks:
 *   @@server_uuid           this server's UUID, kept in auto.cnf in the data dir (MySQL's file),
 *                           or given in my.cnf as server_uuid=...
 *   @@binlog_order_commits  always 1 (MariaDB commits in binlog order)
 *   @@gtid_mode             always OFF (MariaDB writes no MySQL GTIDs)
 * MariaDB names a plugin variable <plugin>_<variable>, hence one plugin per variable ("binlog"
 * itself is taken by the built-in binlog plugin). Build on the machine against the installed
 * server's headers (the API version is the server version); never commit the .so.
 */
#include <stdio.h>
#include <sys/random.h>
#include <mysql/plugin.h>

static char uuid_buf[37];
static char *uuid = NULL;        /* set from my.cnf, else pointed at uuid_buf */
static char commits = 1;         /* NOCMDOPT: the declared default is not applied, so set here */
static const char *gtid = "OFF";

static MYSQL_SYSVAR_STR(uuid, uuid, PLUGIN_VAR_READONLY,
  "Server UUID (MySQL @@server_uuid): my.cnf server_uuid, else auto.cnf in the datadir", NULL, NULL, NULL);
static MYSQL_SYSVAR_BOOL(commits, commits, PLUGIN_VAR_READONLY | PLUGIN_VAR_NOCMDOPT,
  "MySQL @@binlog_order_commits: always 1", NULL, NULL, 1);
static MYSQL_SYSVAR_CONST_STR(mode, gtid, PLUGIN_VAR_READONLY | PLUGIN_VAR_NOCMDOPT,
  "MySQL @@gtid_mode: always OFF", NULL, NULL, "OFF");

static struct st_mysql_sys_var *server_vars[] = { MYSQL_SYSVAR(uuid), NULL };
static struct st_mysql_sys_var *order_vars[] = { MYSQL_SYSVAR(commits), NULL };
static struct st_mysql_sys_var *gtid_vars[] = { MYSQL_SYSVAR(mode), NULL };
static struct st_mysql_daemon daemon = { MYSQL_DAEMON_INTERFACE_VERSION };

/* mariadbd's working directory is its datadir, so "auto.cnf" is the datadir's file. */
static int server_init(void *p)
{
  unsigned char r[16];
  FILE *f;
  int i, n;
  (void) p;
  if (uuid && *uuid) return 0;
  uuid = uuid_buf;
  if ((f = fopen("auto.cnf", "r")) != NULL) {
    n = fscanf(f, " [auto] server-uuid=%36s", uuid_buf);
    fclose(f);
    return n == 1 ? 0 : 1;       /* a damaged auto.cnf refuses the plugin (and, FORCEd, the server) */
  }
  if (getrandom(r, sizeof r, 0) != (ssize_t) sizeof r) return 1;
  r[6] = (unsigned char) ((r[6] & 0x0f) | 0x40);   /* RFC 4122 version 4, variant 1 */
  r[8] = (unsigned char) ((r[8] & 0x3f) | 0x80);
  for (i = 0, n = 0; i < 16; i++)
    n += sprintf(uuid_buf + n, "%s%02x", (i == 4 || i == 6 || i == 8 || i == 10) ? "-" : "", r[i]);
  if ((f = fopen("auto.cnf", "w")) == NULL) return 1;
  fprintf(f, "[auto]\nserver-uuid=%s\n", uuid_buf);
  return fclose(f) == 0 ? 0 : 1;
}

maria_declare_plugin(mysql_compat)
{ MYSQL_DAEMON_PLUGIN, &daemon, "server", "test stand-in", "MySQL @@server_uuid",
  PLUGIN_LICENSE_GPL, server_init, NULL, 0x0100, NULL, server_vars, "1.0", MariaDB_PLUGIN_MATURITY_STABLE },
{ MYSQL_DAEMON_PLUGIN, &daemon, "binlog_order", "test stand-in", "MySQL @@binlog_order_commits",
  PLUGIN_LICENSE_GPL, NULL, NULL, 0x0100, NULL, order_vars, "1.0", MariaDB_PLUGIN_MATURITY_STABLE },
{ MYSQL_DAEMON_PLUGIN, &daemon, "gtid", "test stand-in", "MySQL @@gtid_mode",
  PLUGIN_LICENSE_GPL, NULL, NULL, 0x0100, NULL, gtid_vars, "1.0", MariaDB_PLUGIN_MATURITY_STABLE }
maria_declare_plugin_end;
