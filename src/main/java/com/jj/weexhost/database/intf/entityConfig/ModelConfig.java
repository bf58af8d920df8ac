/*
 * Declares the tables each database catalog should have and turns them into SQL. FieldType maps a
 * numeric field type to its SQLite column type, and ModelField and ModelEntity describe columns
 * and tables. The singleton ModelEntityFactory fills its catalog map once, when the class first
 * loads, with one parameter table each for the sys and user catalogs. buildCreateSql reads that
 * map to produce the statements that create the tables.
 */
package com.jj.weexhost.database.intf.entityConfig;

import com.jj.weexhost.database.DbFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 数据表模型配置。每个库(catalog)的表、版本与字段在 ModelEntityFactory 中登记，
 * 版本号提高时由 DbEngine.checkVersion 更新版本记录
 */
public class ModelConfig {

    public static class ModelConsts {

        /**
         * 字段类型：value 为模型中使用的值，sqlType 为建表时的 SQLite 类型
         */
        public enum FieldType {
            /**
             * Only TEXT exists, so a field whose type number matches no constant gets "null"
             * appended as its column type in buildCreateSql.
             */
            TEXT(1, "TEXT");

            private int value;
            private String sqlType;

            FieldType(int value, String sqlType) {
                this.value = value;
                this.sqlType = sqlType;
            }

            public int getValue() {
                return value;
            }

            /**
             * Returns null for a value no type has.
             */
            public static String getSqlTypeByValue(int value) {
                // Linear search over the constants; the first match wins.
                for (FieldType fieldType : values()) {
                    if (fieldType.value == value) {
                        return fieldType.sqlType;
                    }
                }
                return null;
            }
        }
    }

    /**
     * 表字段
     */
    public static class ModelField {
        public String name;
        /** ModelConsts.FieldType 的 value */
        public int type;

        public ModelField(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * 数据表
     */
    public static class ModelEntity {
        private String entityName;
        private int version;
        private List<ModelField> fields;

        public ModelEntity(String entityName, int version, List<ModelField> fields) {
            this.entityName = entityName;
            this.version = version;
            // The list is stored as given, so later changes the caller makes to it show in the
            // entity.
            this.fields = fields;
        }

        public String getEntityName() {
            return entityName;
        }

        public int getVersion() {
            return version;
        }

        public List<ModelField> getFields() {
            return fields;
        }
    }

    /**
     * 各库的数据表登记
     */
    public static class ModelEntityFactory {
        /**
         * Created eagerly when the class loads, so the map is filled before getInstance first
         * returns.
         */
        private static ModelEntityFactory instance = new ModelEntityFactory();

        /** key catalog */
        private Map<String, List<ModelEntity>> mapEntity = new HashMap<String, List<ModelEntity>>();

        private ModelEntityFactory() {
            // Both tables are name/value pairs: p_name and p_val, both TEXT.
            int text = ModelConsts.FieldType.TEXT.getValue();

            //sys库: 系统参数表
            List<ModelEntity> sysList = new ArrayList<ModelEntity>();
            List<ModelField> sysParamFields = new ArrayList<ModelField>();
            sysParamFields.add(new ModelField("p_name", text));
            sysParamFields.add(new ModelField("p_val", text));
            sysList.add(new ModelEntity("TB_SYS_PARAM", 1, sysParamFields));
            mapEntity.put(DbFactory.DB_CATALOG_SYS, sysList);

            //user库: 用户参数表
            List<ModelEntity> userList = new ArrayList<ModelEntity>();
            List<ModelField> userParamFields = new ArrayList<ModelField>();
            userParamFields.add(new ModelField("p_name", text));
            userParamFields.add(new ModelField("p_val", text));
            userList.add(new ModelEntity("TB_US_PARAM", 1, userParamFields));
            mapEntity.put(DbFactory.DB_CATALOG_USER, userList);
        }

        public static ModelEntityFactory getInstance() {
            return instance;
        }

        /**
         * A catalog with no tables gives an empty list.
         */
        public List<ModelEntity> getEntityList(String catalog) {
            List<ModelEntity> list = mapEntity.get(catalog);
            // The empty list is new on each call, so adding to it registers nothing; a non-empty
            // result is the map's own list, so changes to it do register.
            return list == null ? new ArrayList<ModelEntity>() : list;
        }

        /**
         * One CREATE TABLE IF NOT EXISTS statement per table of the catalog.
         */
        public List<String> buildCreateSql(String catalog) {
            List<String> sqlList = new ArrayList<String>();
            for (ModelEntity entity : getEntityList(catalog)) {
                // IF NOT EXISTS lets this run on every open without failing on tables that already
                // exist, and an existing table keeps its old columns. e.g. sys gives "CREATE TABLE
                // IF NOT EXISTS TB_SYS_PARAM(p_name TEXT,p_val TEXT);".
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
                sql.append(entity.getEntityName()).append("(");
                List<ModelField> fields = entity.getFields();
                for (int i = 0; i < fields.size(); i++) {
                    // A comma goes before every column but the first, with no space.
                    if (i > 0) {
                        sql.append(",");
                    }
                    ModelField field = fields.get(i);
                    sql.append(field.name).append(" ").append(ModelConsts.FieldType.getSqlTypeByValue(field.type));
                }
                sql.append(");");
                sqlList.add(sql.toString());
            }
            return sqlList;
        }
    }
}
